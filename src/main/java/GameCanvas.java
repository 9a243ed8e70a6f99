/*
 * The game's screen and main loop. It holds the shared state that Army (world map), BattleMap
 * (events and battle), MapObject and Unit read and write: the current screen, input, camera,
 * paths, text and layout. Each tick runs the logic of the current screen, draws it into a
 * persistent off-screen image and then applies a queued screen switch. The art is a blank
 * placeholder: sprites and tiles are drawn as plain boxes, and texts come from the "text"
 * resource, one "id text" line per text id ('|' is a line break).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	public static final int viewColumns = 8;
	public static final int visibleRows = 7;
	/** Ticks an attack, hurt or spell animation lasts. */
	public static final int ANIM_TICKS = 6;
	private static final int TICK_MS = 60;

	// Screen ids of the canvas's own screens; the others are set by Army and BattleMap.
	public static final int MESSAGE = 30;
	public static final int UNIT_INFO = 31;
	public static final int GAME_MENU = 32;
	public static final int BATTLE_MENU = 33;
	public static final int SPELLS = 34;
	public static final int LOAD = 35;
	public static final int SAVE = 36;
	public static final int OPTIONS = 37;
	public static final int DIFFICULTY = 38;

	public static GameCanvas screen;
	private static Thread thread;
	private static final Random rnd = new Random();

	public static int currentState = -1;
	public static int nextState = -1;
	public static short[] sharedData;
	public static short[] menuItems;
	public static byte[] path;
	public static boolean needsRepaint;
	public static int frame;
	public static boolean paused;

	public static int cursorX, cursorY;
	public static int keyState;
	public static boolean firstKeyPress;
	public static long messageTime;
	static long inputBlockedUntil;

	public static int cameraX, cameraY;
	private static int targetX, targetY;
	public static boolean dragging;
	public static int mapOffsetX, mapOffsetY;

	public static String currentMapName;
	private static int mapWidth, mapHeight;
	private static byte[] mapData;
	private static short[][] mapLocals = new short[0][];
	private static Image mapLayer;
	private static int layerX = -1, layerY = -1;
	private static int[] dirtyTiles;

	public static byte[] textBuffer;
	public static short[] lineBreaks, titleBreaks;
	public static int textScroll;
	public static int[][] layout;
	private static int[][] worldLayout, battleLayout;
	private static byte[][] texts = new byte[0][];
	private static Font font;

	public static int[] screenClip = { 0, 0, 128, 116 };
	public static int[] currentClip;
	public static int[] obstacleClip = { 0, 0, 128, 116 };
	public static Graphics bufferGraphics;
	private static Image buffer;
	private static Image offscreen;
	private static Graphics og;
	private static int width, height;

	// State of the canvas's own screens.
	private static byte[][] labels;
	private static int menuIndex;
	private static int menuTitle;
	private static int messageNext;
	private static short[] info;
	private static int amount = 1;
	private static boolean inBattle;
	private static int optionsReturn;
	private static int[] listIds;

	private GameCanvas() {
		setFullScreenMode(true);
	}

	// ---------------------------------------------------------------------------------------
	// Math and arrays

	/** A uniform value in 0..n inclusive; 0 for n <= 0. */
	public static int random(int n) {
		return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % (n + 1);
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int power(int b, int e) {
		int r = 1;
		while (e-- > 0) {
			r *= b;
		}
		return r;
	}

	/** Moves v toward t by at most step, and returns exactly t once it is within step. */
	public static int approach(int v, int t, int step) {
		return abs(t - v) <= step ? t : v < t ? v + step : v - step;
	}

	public static byte[] truncate(byte[] a, int n) {
		byte[] r = new byte[n];
		System.arraycopy(a, 0, r, 0, min(n, a.length));
		return r;
	}

	public static short[] truncate(short[] a, int n) {
		short[] r = new short[n];
		System.arraycopy(a, 0, r, 0, min(n, a.length));
		return r;
	}

	public static int[] truncate(int[] a, int n) {
		int[] r = new int[n];
		System.arraycopy(a, 0, r, 0, min(n, a.length));
		return r;
	}

	/** src[0..pos) + ins + src[pos + count * unit..); a null src counts as empty. */
	public static byte[] splice(byte[] src, byte[] ins, int pos, int count, int unit) {
		int len = src == null ? 0 : src.length;
		return (byte[]) join(src, len, ins, ins.length, new byte[len - count * unit + ins.length], pos, count * unit);
	}

	public static short[] splice(short[] src, short[] ins, int pos, int count, int unit) {
		int len = src == null ? 0 : src.length;
		return (short[]) join(src, len, ins, ins.length, new short[len - count * unit + ins.length], pos, count * unit);
	}

	public static int[] splice(int[] src, int[] ins, int pos, int count, int unit) {
		int len = src == null ? 0 : src.length;
		return (int[]) join(src, len, ins, ins.length, new int[len - count * unit + ins.length], pos, count * unit);
	}

	private static Object join(Object src, int len, Object ins, int insLength, Object r, int pos, int cut) {
		if (len > 0) {
			System.arraycopy(src, 0, r, 0, pos);
			System.arraycopy(src, pos + cut, r, pos + insLength, len - pos - cut);
		}
		System.arraycopy(ins, 0, r, pos, insLength);
		return r;
	}

	private static byte[] part(byte[] t, int from, int to) {
		byte[] r = new byte[to - from];
		System.arraycopy(t, from, r, 0, r.length);
		return r;
	}

	public static int indexOfByte(int v, byte[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfByte(int v, short[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/** Stable, in place, ascending by pixelY (drawing order). */
	public static void sortSprites(Sprite[] a) {
		for (int i = 1; i < a.length; i++) {
			Sprite s = a[i];
			int j = i - 1;
			for (; j >= 0 && a[j].pixelY > s.pixelY; j--) {
				a[j + 1] = a[j];
			}
			a[j + 1] = s;
		}
	}

	/** Sorts items and keys together, stable and ascending by key. */
	public static void sortUnits(Object[] items, int[] keys) {
		for (int i = 1; i < keys.length; i++) {
			Object o = items[i];
			int k = keys[i];
			int j = i - 1;
			for (; j >= 0 && keys[j] > k; j--) {
				items[j + 1] = items[j];
				keys[j + 1] = keys[j];
			}
			items[j + 1] = o;
			keys[j + 1] = k;
		}
	}

	public static short[] readShorts(DataInputStream in, int n) throws java.io.IOException {
		short[] r = new short[n];
		for (int i = 0; i < n; i++) {
			r[i] = in.readShort();
		}
		return r;
	}

	public static byte[] readBytes(DataInputStream in, int n) throws java.io.IOException {
		byte[] r = new byte[n];
		in.readFully(r);
		return r;
	}

	// ---------------------------------------------------------------------------------------
	// Resources and record stores

	/** Opens a packaged resource, or returns null when it is missing. */
	public static DataInputStream openResource(String name) {
		InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	public static boolean saveRecord(ByteArrayOutputStream data, String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] b = data.toByteArray();
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Overwrites save i, which loadState reads as record i + 1. */
	public static boolean updateRecord(ByteArrayOutputStream data, String name, int i) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] b = data.toByteArray();
			rs.setRecord(i + 1, b, 0, b.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean recordStoreExists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static int recordCount(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Map file: byte cols, byte rows, cols * rows tile bytes (flag in the high 3 bits), short n
	 * decorations (byte x, byte y, short packed sprite), then byte m map-local objects (short id,
	 * byte x, y, level, unit kind, short event, byte health, byte k, k shorts of (id, amount)
	 * pairs, short icon). The same name is not read twice; null currentMapName forces a reload.
	 */
	public static void loadMap(String name) {
		if (name.equals(currentMapName)) {
			return;
		}
		try {
			DataInputStream in = openResource(name);
			mapWidth = in.readByte();
			mapHeight = in.readByte();
			mapData = readBytes(in, mapWidth * mapHeight);
			Sprite[] decorations = new Sprite[in.readShort()];
			for (int i = 0; i < decorations.length; i++) {
				decorations[i] = new Sprite(in.readByte(), in.readByte(), in.readShort());
			}
			sortSprites(decorations);
			Army.decorations = decorations;
			mapLocals = new short[in.readByte()][];
			for (int i = 0; i < mapLocals.length; i++) {
				short[] o = new short[] { in.readShort(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readShort(),
						in.readByte(), 0 };
				short[] army = readShorts(in, in.readByte());
				o[7] = in.readShort();
				mapLocals[i] = splice(o, army, 8, 0, 1);
			}
			in.close();
			currentMapName = name;
			layerX = -1;
		} catch (Exception e) {
		}
	}

	/** Loads the hero's map with its objects and gives the hero control. */
	static void enterMap() {
		Army.loadMap(Army.objectMap(0));
		Army.initObjects();
		MapObject[] all = new MapObject[Army.mapObjects.length + mapLocals.length];
		System.arraycopy(Army.mapObjects, 0, all, 0, Army.mapObjects.length);
		for (int i = 0; i < mapLocals.length; i++) {
			short[] o = mapLocals[i];
			all[Army.mapObjects.length + i] = new MapObject(o[0], o[1], o[2], o[3], o[4], o[5], o[6], splice(o, new short[0], 0, 8, 1), o[7]);
		}
		Army.mapObjects = all;
		sortSprites(Army.mapObjects);
		for (int i = 0; i < Army.mapObjects.length; i++) {
			if (Army.mapObjects[i].isPlayer) {
				Army.activeObject = i;
				if (Army.playerSteps > 0) {
					Army.mapObjects[i].steps = Army.playerSteps;
				}
			}
		}
		Army.nextMap = -1;
		path = null;
		MapObject hero = Army.mapObjects[Army.activeObject];
		cursorX = hero.tileX;
		cursorY = hero.tileY;
		centerCameraOn(hero.pixelX, hero.pixelY);
		cameraX = targetX;
		cameraY = targetY;
		dragging = false;
		needsRepaint = true;
	}

	// ---------------------------------------------------------------------------------------
	// World map and paths

	public static int mapCols() {
		return mapWidth;
	}

	public static int mapRows() {
		return mapHeight;
	}

	public static byte[] mapBytes() {
		return mapData;
	}

	public static int tileAt(byte[] data, int index) {
		return data[index] & 0xFF;
	}

	public static int tileAt(byte[] data, int x, int y) {
		return tileAt(data, x + y * mapWidth);
	}

	/** 4 or more is blocked, 3 is special, anything lower is free. */
	public static int tileFlag(int tile) {
		return (tile >> 5) & 7;
	}

	public static boolean inBounds(int x, int y, int w, int h) {
		return x >= 0 && x < w && y >= 0 && y < h;
	}

	/**
	 * (dx, dy) pairs of a cell's neighbours: four on the world grid (0), six on the hex grid (1),
	 * whose odd rows are shifted right.
	 */
	public static byte[] neighbourOffsets(int row, int grid) {
		if (grid == 0) {
			return new byte[] { -1, 0, 1, 0, 0, -1, 0, 1 };
		}
		return row % 2 == 0 ? new byte[] { -1, 0, 1, 0, -1, -1, 0, -1, -1, 1, 0, 1 } : new byte[] { -1, 0, 1, 0, 0, -1, 1, -1, 0, 1, 1, 1 };
	}

	/**
	 * Shortest path on the world grid (0, Army.buildMoveMask) or the 7x7 hex grid (1,
	 * BattleMap.buildPassMap): (x, y) pairs from the first step to the target, or null when the
	 * target is the start or cannot be reached. Every cell but the target must be free (100);
	 * the target may hold an object or an enemy, but not blocked ground or an own stack.
	 */
	public static byte[] findPath(int fx, int fy, int tx, int ty, int reserved, int grid) {
		int w = grid == 1 ? 7 : mapWidth;
		int h = grid == 1 ? 7 : mapHeight;
		if (fx == tx && fy == ty || !inBounds(tx, ty, w, h)) {
			return null;
		}
		byte[] mask = grid == 1 ? BattleMap.buildPassMap() : Army.buildMoveMask(mapData);
		int target = tx + ty * w;
		if (mask[target] == 0 && (grid == 1 || tileFlag(tileAt(mapData, target)) >= 4)) {
			return null;
		}
		short[] from = new short[w * h];
		for (int i = 0; i < from.length; i++) {
			from[i] = -1;
		}
		short[] queue = new short[w * h];
		int head = 0, tail = 0;
		queue[tail++] = (short) (fx + fy * w);
		from[fx + fy * w] = (short) (fx + fy * w);
		while (head < tail && from[target] == -1) {
			int c = queue[head++];
			byte[] offsets = neighbourOffsets(c / w, grid);
			for (int k = 0; k < offsets.length; k += 2) {
				int x = c % w + offsets[k], y = c / w + offsets[k + 1], n = x + y * w;
				if (inBounds(x, y, w, h) && from[n] == -1 && (n == target || mask[n] == 100)) {
					from[n] = (short) c;
					queue[tail++] = (short) n;
				}
			}
		}
		if (from[target] == -1) {
			return null;
		}
		int len = 0;
		for (int c = target; c != fx + fy * w; c = from[c]) {
			len++;
		}
		byte[] r = new byte[len * 2];
		for (int c = target, i = len - 1; i >= 0; c = from[c], i--) {
			r[i * 2] = (byte) (c % w);
			r[i * 2 + 1] = (byte) (c / w);
		}
		return r;
	}

	/**
	 * Breadth-first distances over free cells (100): the start becomes 1 and a reached free cell
	 * d + 1; an enemy (-100) next to a reached cell becomes -(d + 1) and is not expanded.
	 */
	public static void floodFill(byte[] m, int w, int a, int b, int sx, int sy, int c, int grid) {
		int h = m.length / w;
		short[] queue = new short[m.length];
		int head = 0, tail = 0;
		m[sx + sy * w] = 1;
		queue[tail++] = (short) (sx + sy * w);
		while (head < tail) {
			int cell = queue[head++];
			byte[] offsets = neighbourOffsets(cell / w, grid);
			for (int k = 0; k < offsets.length; k += 2) {
				int x = cell % w + offsets[k], y = cell / w + offsets[k + 1], n = x + y * w;
				if (inBounds(x, y, w, h)) {
					if (m[n] == 100) {
						m[n] = (byte) (m[cell] + 1);
						queue[tail++] = (short) n;
					} else if (m[n] == -100) {
						m[n] = (byte) -(m[cell] + 1);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Camera and view

	/** Scrolls the view smoothly by (dx, dy) pixels; input waits until the scroll ends. */
	public static void startDrag(int dx, int dy) {
		targetX = clampX(cameraX + dx);
		targetY = clampY(cameraY + dy);
		dragging = true;
	}

	/** Makes the camera follow the point (px, py), centred in the view. */
	public static void centerCameraOn(int px, int py) {
		targetX = clampX(px + tileWidth / 2 - 64);
		targetY = clampY(py + tileHeight / 2 - 58);
	}

	/** The camera stays on the tile grid, so the view shows whole columns and rows. */
	private static int clampX(int x) {
		return max(0, min(x - x % tileWidth, (mapWidth - viewColumns) * tileWidth));
	}

	private static int clampY(int y) {
		return max(0, min(y - y % tileHeight, (mapHeight - visibleRows) * tileHeight));
	}

	public static void stepCamera(int speed) {
		cameraX = approach(cameraX, targetX, speed);
		cameraY = approach(cameraY, targetY, speed);
		if (cameraX == targetX && cameraY == targetY) {
			dragging = false;
		}
	}

	/**
	 * Brings the map layer (tiles and decorations of the view) up to date: all of it when the
	 * camera has moved or changedOnly is false, else only the area marked by markRedraw.
	 */
	public static void updateViewport(boolean changedOnly) {
		if (mapData == null) {
			return;
		}
		if (mapLayer == null) {
			mapLayer = Image.createImage(128, 116);
		}
		if (!changedOnly || layerX != cameraX || layerY != cameraY) {
			layerX = cameraX;
			layerY = cameraY;
			Graphics g = mapLayer.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 128, 116);
			renderTiles(0, 0, mapWidth, mapHeight);
		} else if (dirtyTiles != null) {
			renderTiles(dirtyTiles[0], dirtyTiles[1], dirtyTiles[2], dirtyTiles[3]);
		}
		dirtyTiles = null;
	}

	/** Marks the area r = {x, y, w, h} in tiles for redraw, at once when now is set. */
	public static void markRedraw(int[] r, boolean now) {
		dirtyTiles = r;
		if (now) {
			updateViewport(true);
		}
	}

	private static void renderTiles(int x0, int y0, int w, int h) {
		Graphics g = mapLayer.getGraphics();
		int[] clip = { 0, 0, 128, 116 };
		for (int y = max(y0, cameraY / tileHeight); y < min(y0 + h + 1, mapHeight); y++) {
			for (int x = max(x0, cameraX / tileWidth); x < min(x0 + w + 1, mapWidth); x++) {
				int t = tileAt(mapData, x, y), flag = tileFlag(t), shade = (t & 31) * 4;
				g.setColor(flag >= 4 ? 0x705840 + shade : flag == 3 ? 0x3070C0 + shade : 0x40A040 + shade);
				g.fillRect(x * tileWidth - layerX, y * tileHeight - layerY, tileWidth, tileHeight);
			}
		}
		for (int i = 0; Army.decorations != null && i < Army.decorations.length; i++) {
			Sprite s = Army.decorations[i];
			s.paint(g, s.pixelX - layerX, s.pixelY - layerY, clip);
		}
	}

	/** Draws the visible world map: the map layer, then every world object not in control. */
	public static void drawMap(Graphics g, int[] clip) {
		updateViewport(true);
		if (mapLayer == null) {
			return;
		}
		setClip(g, clip);
		g.drawImage(mapLayer, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; Army.mapObjects != null && i < Army.mapObjects.length; i++) {
			MapObject o = Army.mapObjects[i];
			if (!o.selected && o.spriteId != -1) {
				o.paint(g, o.pixelX - cameraX + mapOffsetX, o.pixelY - cameraY + mapOffsetY, clip);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Input and time

	/** Holds off input for ms milliseconds without blocking. */
	public static void pause(int ms) {
		inputBlockedUntil = System.currentTimeMillis() + ms;
		keyState = 0;
	}

	public static boolean animationFinished(int start) {
		return frame - start >= ANIM_TICKS;
	}

	/** Event ids are used as they are. */
	public static short resolveEvent(int id) {
		return (short) id;
	}

	/** Bound for the obstacle roll of setupBattle: 1 picks sprite 293. */
	public static int obstacleVariety() {
		return 1;
	}

	// ---------------------------------------------------------------------------------------
	// Text

	/** Glyph codes of a string: the characters' own codes. */
	public static byte[] encodeText(String s) {
		byte[] r = new byte[s.length()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) s.charAt(i);
		}
		return r;
	}

	/** A new copy of text id's glyphs; an id with no text gives its number. */
	public static byte[] textFor(int id) {
		if (id >= 0 && id < texts.length && texts[id] != null) {
			return truncate(texts[id], texts[id].length);
		}
		return encodeText("#" + id);
	}

	private static void loadTexts() {
		try {
			DataInputStream in = openResource("text");
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				all.write(c);
			}
			in.close();
			byte[] b = all.toByteArray();
			texts = new byte[1000][];
			for (int i = 0; i < b.length;) {
				int id = 0;
				while (b[i] >= '0' && b[i] <= '9') {
					id = id * 10 + b[i++] - '0';
				}
				int start = ++i;
				while (i < b.length && b[i] != '\n' && b[i] != '\r') {
					if (b[i] == '|') {
						b[i] = -2;
					}
					i++;
				}
				if (id >= texts.length) {
					byte[][] grown = new byte[id + 100][];
					System.arraycopy(texts, 0, grown, 0, texts.length);
					texts = grown;
				}
				texts[id] = part(b, start, i);
				while (i < b.length && (b[i] == '\n' || b[i] == '\r')) {
					i++;
				}
			}
		} catch (Exception e) {
		}
	}

	/** t + sep + text id; sep 0 adds no separator and id -1 adds the separator only. */
	public static byte[] appendTextId(byte[] t, int id, byte sep) {
		return appendText(t, id == -1 ? new byte[0] : textFor(id), sep);
	}

	public static byte[] appendText(byte[] t, byte[] more, byte sep) {
		if (sep != 0) {
			t = splice(t, new byte[] { sep }, t == null ? 0 : t.length, 0, 1);
		}
		return splice(t, more, t == null ? 0 : t.length, 0, 1);
	}

	/**
	 * One unit-info value: the base value, and the bonus when there is one. Values that carry no
	 * total (total 0) show as they are.
	 */
	public static byte[] statText(int base, int total) {
		return encodeText(total == base || total == 0 ? "" + base : base + (total > base ? "+" : "") + (total - base));
	}

	private static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	public static int lineHeight() {
		return font().getHeight();
	}

	private static int glyphWidth(byte b) {
		return b == -1 ? font().charWidth(' ') : b == -2 ? 0 : b < 0 ? lineHeight() : font().charWidth((char) (b & 0xFF));
	}

	public static int textWidth(byte[] t, int off, int len) {
		int w = 0;
		for (int i = off; i < off + len; i++) {
			w += glyphWidth(t[i]);
		}
		return w;
	}

	public static short[] wrapText(byte[] t, int w) {
		return wrapTextRange(t, 0, t.length, w);
	}

	/**
	 * Line starts from start, with end as the last entry: lines break at -2 and, when a line would
	 * be wider than w, at its last space.
	 */
	public static short[] wrapTextRange(byte[] t, int start, int end, int w) {
		short[] breaks = { (short) start };
		int lineStart = start, space = -1, width = 0;
		for (int i = start; i < end; i++) {
			if (t[i] == -2) {
				breaks = splice(breaks, new short[] { (short) (i + 1) }, breaks.length, 0, 1);
				lineStart = i + 1;
				space = -1;
				width = 0;
				continue;
			}
			if (t[i] == -1 || t[i] == ' ') {
				space = i;
			}
			width += glyphWidth(t[i]);
			if (width > w && i > lineStart) {
				lineStart = space > lineStart ? space + 1 : i;
				breaks = splice(breaks, new short[] { (short) lineStart }, breaks.length, 0, 1);
				width = textWidth(t, lineStart, i + 1 - lineStart);
				space = -1;
			}
		}
		return splice(breaks, new short[] { (short) end }, breaks.length, 0, 1);
	}

	public static int boxWidth(int[][] boxes, int box) {
		return boxes[box][2] - boxes[box][0];
	}

	public static int[] boxRect(int[][] boxes, int box) {
		return boxes[box];
	}

	/** Anchor bits: 1 centres horizontally, 2 puts the right edge at x, 4 centres vertically, 8 puts the bottom at y. */
	public static void drawText(Graphics g, byte[] t, int x, int y, int anchor, int[] clip, int colour) {
		int w = textWidth(t, 0, t.length), h = lineHeight();
		x -= (anchor & 1) != 0 ? w / 2 : (anchor & 2) != 0 ? w : 0;
		y -= (anchor & 4) != 0 ? h / 2 : (anchor & 8) != 0 ? h : 0;
		setClip(g, clip);
		g.setFont(font());
		for (int i = 0; i < t.length; i++) {
			byte b = t[i];
			if (b < -2) {
				drawImage(g, -b, x, y, false, clip);
				setClip(g, clip);
			} else if (b >= 0) {
				g.setColor(colour == 1 ? 0xFFFF40 : 0xFFFFFF);
				g.drawChar((char) (b & 0xFF), x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += glyphWidth(b);
		}
	}

	public static void drawText(Graphics g, int textId, int x, int y, int anchor, int[] clip, int colour) {
		drawText(g, textFor(textId), x, y, anchor, clip, colour);
	}

	/** Clears the box and draws the text centred in it, wrapped at its width. */
	public static void drawTextInRect(Graphics g, byte[] t, int[][] boxes, int box, int[] clip, int colour) {
		int[] r = clipIntersection(boxes[box], clip);
		setClip(g, r);
		g.setColor(0x202040);
		g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
		short[] breaks = wrapText(t, boxWidth(boxes, box));
		int lines = breaks.length - 1, top = (boxes[box][1] + boxes[box][3] - lines * lineHeight()) / 2;
		for (int i = 0; i < lines; i++) {
			byte[] line = part(t, breaks[i], breaks[i + 1]);
			drawText(g, line, (boxes[box][0] + boxes[box][2]) / 2, top + i * lineHeight(), 1, r, colour);
		}
	}

	public static void drawTextInRect(Graphics g, int textId, int[][] boxes, int box, int[] clip, int colour) {
		drawTextInRect(g, textFor(textId), boxes, box, clip, colour);
	}

	/** Draws the lines from scroll that fit in rect and returns scroll clamped to the text. */
	public static int drawTextBlock(Graphics g, byte[] t, short[] breaks, int scroll, int[] rect, int a, int colour, int b) {
		int visible = (rect[3] - rect[1]) / lineHeight(), lines = breaks.length - 1;
		scroll = max(0, min(scroll, lines - visible));
		for (int i = scroll; i < min(lines, scroll + visible); i++) {
			byte[] line = part(t, breaks[i], breaks[i + 1]);
			drawText(g, line, rect[0], rect[1] + (i - scroll) * lineHeight(), 0, rect, colour);
		}
		return scroll;
	}

	/** -1 centres on that axis: x on the screen, y in the band below the view. */
	public static void drawCenteredText(Graphics g, int textId, int x, int y) {
		drawText(g, textId, x == -1 ? width / 2 : x, y == -1 ? (116 + height - 16) / 2 : y, 5, currentClip, 0);
	}

	// ---------------------------------------------------------------------------------------
	// Drawing (placeholder art: plain boxes)

	/** Draws sprite id with its origin at (x, y) as a box of its cell; flip mirrors it about x. */
	public static void drawImage(Graphics g, int id, int x, int y, boolean flip, int[] clip) {
		if (id < 0) {
			return;
		}
		setClip(g, clip);
		if (id == 135 || id == 136) {
			// The HUD frame: the panel around the view.
			g.setColor(0x202040);
			g.fillRect(0, 116, width, height - 116);
			g.fillRect(128, 0, width - 128, 116);
			g.setColor(0xC0C0C0);
			g.drawRect(0, 0, 127, 115);
			return;
		}
		int w = currentState == -5 ? BattleMap.cellWidth : tileWidth, h = currentState == -5 ? BattleMap.cellHeight : tileHeight;
		g.setColor(0x404040 | (id * 0x9E3779B1 >>> 8) & 0xBFBFBF);
		if (id < 30) {
			g.drawRect(flip ? x - w : x, y, w - 1, h - 1);
		} else {
			g.fillRect(flip ? x - w : x, y, w, h);
			g.setColor(0);
			g.drawRect(flip ? x - w : x, y, w - 1, h - 1);
		}
	}

	/** The drawImage of the other versions of the tile classes; the phase picks no other art. */
	public static void drawImage(Graphics g, int id, int x, int y, int phase, boolean flip, int[] clip) {
		drawImage(g, id, x, y, flip, clip);
	}

	/** Draws sprite id placed by a MIDP anchor (0 counts as TOP | LEFT). */
	public static void drawAnchored(Graphics g, int id, int x, int y, int anchor, int[] clip, boolean flip) {
		int w = currentState == -5 ? BattleMap.cellWidth : tileWidth, h = currentState == -5 ? BattleMap.cellHeight : tileHeight;
		x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		drawImage(g, id, flip ? x + w : x, y, flip, clip);
	}

	public static void setClip(Graphics g, int[] r) {
		g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	public static int[] clipIntersection(int[] a, int[] b) {
		int[] r = { max(a[0], b[0]), max(a[1], b[1]), min(a[2], b[2]), min(a[3], b[3]) };
		r[2] = max(r[0], r[2]);
		r[3] = max(r[1], r[3]);
		return r;
	}

	public static void captureBackground(boolean world) {
		captureBackground(world, false);
	}

	/**
	 * Repaints the background buffer: the world view as a dialog backdrop (world), or the bare
	 * battlefield, on which BattleMap then draws obstacles and reach marks.
	 */
	public static void captureBackground(boolean world, boolean f) {
		setClip(bufferGraphics, currentClip);
		if (world) {
			Graphics g = bufferGraphics;
			drawMap(g, screenClip);
			for (int i = 0; Army.mapObjects != null && i < Army.mapObjects.length; i++) {
				MapObject o = Army.mapObjects[i];
				if (o.selected && o.spriteId != -1) {
					o.paint(g, o.pixelX - cameraX, o.pixelY - cameraY, screenClip);
				}
			}
		} else {
			bufferGraphics.setColor(0x508030);
			bufferGraphics.fillRect(0, 0, 128, 116);
		}
	}

	public static void drawBackground(Graphics g, int[] clip) {
		setClip(g, clip);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawAutoBattle(Graphics g) {
		setClip(g, currentClip);
		g.setColor(0x102010);
		g.fillRect(0, 0, width, height);
		drawText(g, 920, width / 2, height / 2, 5, currentClip, 1);
	}

	/** Soft key icons in the bottom corners; -1 shows none. */
	public static void drawSoftKeys(Graphics g, int left, int right) {
		setClip(g, currentClip);
		g.setColor(0x202040);
		g.fillRect(0, height - 16, width, 16);
		drawImage(g, left, 0, height - 16, false, currentClip);
		drawImage(g, right, width - 16, height - 16, false, currentClip);
		drawText(g, softLabel(left), 18, height - 8, 4, currentClip, 0);
		drawText(g, softLabel(right), width - 18, height - 8, 6, currentClip, 0);
	}

	private static byte[] softLabel(int icon) {
		return icon == 27 ? textFor(933) : icon == 25 ? textFor(914) : icon == 28 ? textFor(922) : new byte[0];
	}

	// ---------------------------------------------------------------------------------------
	// Screens

	public static void showMessage(int textId, int style, boolean flag, int next) {
		showMessage(textFor(textId), style, flag, next);
	}

	/** Shows the text in a message box; FIRE goes on to state next. */
	public static void showMessage(byte[] text, int style, boolean flag, int next) {
		textBuffer = text;
		messageNext = next;
		nextState = MESSAGE;
	}

	/** Switches to state s at once. */
	public static void showScreen(int s) {
		if (s == -1) {
			screen = new GameCanvas();
			Army.loadDefData();
			BattleMap.loadEvents();
			loadTexts();
			SoundManager.init();
			thread = new Thread(screen);
			thread.start();
		}
		synchronized (GameCanvas.class) {
			enter(s);
		}
	}

	/** Stops the main loop and the sound. */
	public static void release() {
		thread = null;
		SoundManager.clearQueue();
	}

	public void showNotify() {
		paused = false;
		needsRepaint = true;
	}

	protected void hideNotify() {
		paused = true;
		keyState = 0;
		SoundManager.stopSound();
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
				repaint();
			}
			try {
				Thread.sleep(max(10, TICK_MS - (int) (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (offscreen != null) {
			g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** One step of the main loop: sound, the state's logic, drawing, then a queued switch. */
	public static synchronized void tick() {
		SoundManager.playQueued();
		if (SoundManager.pendingSound != -1) {
			SoundManager.playSound(SoundManager.pendingSound);
			SoundManager.pendingSound = -1;
		}
		if (currentState == -5) {
			if (BattleMap.units != null && nextState == -1) {
				BattleMap.update(true);
			}
		} else if (Army.gameRunning && !inBattle && currentState != MESSAGE && currentState != 11 && currentState != -3 && currentState != -100) {
			BattleMap.processEvent();
			if (currentState == -4 && Army.nextMap != -1) {
				enterMap();
			}
			if (currentState == -4 && nextState == -1 && Army.mapObjects != null) {
				Army.updateFrame();
			}
		}
		frame++;
		draw();
		if (nextState != -1) {
			int s = nextState;
			nextState = -1;
			enter(s);
		}
	}

	private static void layouts() {
		if (offscreen == null || width != screen.getWidth() || height != screen.getHeight()) {
			width = max(128, screen.getWidth());
			height = max(160, screen.getHeight());
			offscreen = Image.createImage(width, height);
			og = offscreen.getGraphics();
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			currentClip = new int[] { 0, 0, width, height };
			worldLayout = new int[][] { { 128, 4, width, 24 }, { 128, 28, width, 48 }, { 128, 52, width, 72 }, { 0, 116, width, height - 16 } };
			battleLayout = new int[][] { { 128, 4, width, 24 }, { 0, 116, width, height - 16 }, { 0, 2, width, 2 + lineHeight() },
					{ 4, 4 + lineHeight(), width - 4, height - 18 } };
		}
	}

	/** Runs the entry actions of state s and makes it current. */
	private static void enter(int s) {
		layouts();
		int from = currentState;
		currentState = s;
		layout = s == -4 ? worldLayout : battleLayout;
		menuIndex = 0;
		labels = null;
		needsRepaint = true;
		keyState = 0;
		switch (s) {
		case -100:
			MainMidlet.instance.destroyApp(true);
			break;
		case -4:
			if (Army.mapObjects == null) {
				enterMap();
			}
			sharedData = new short[] { (short) (660 + Army.currentMap) };
			SoundManager.queueSound(0);
			break;
		case -5:
			if (!inBattle) {
				inBattle = true;
				sharedData = new short[] { 0 };
				BattleMap.actionTaken = false;
				BattleMap.turnOver = false;
				BattleMap.turnStartTime = System.currentTimeMillis();
				mapOffsetX = 0;
				mapOffsetY = 0;
				BattleMap.updateReach();
				// the map music gives way at once to the battle music queued by the event
				SoundManager.stopSound();
				SoundManager.playSound(2);
			}
			break;
		case 15:
		case 16:
			inBattle = false;
			lineBreaks = wrapText(textBuffer, width - 8);
			textScroll = 0;
			break;
		case 25:
			textBuffer = textFor(sharedData[0]);
			lineBreaks = wrapText(textBuffer, width - 8);
			textScroll = 0;
			break;
		case MESSAGE:
			lineBreaks = wrapText(textBuffer, width - 24);
			break;
		case UNIT_INFO:
			textScroll = 0;
			break;
		case OPTIONS:
			optionsReturn = from;
			buildMenu();
			break;
		default:
			buildMenu();
		}
		if (s == -3) {
			SoundManager.queueSound(0);
		}
	}

	private static void buildMenu() {
		int s = currentState;
		int[] ids;
		labels = null;
		menuTitle = -1;
		switch (s) {
		case -3:
			ids = Army.gameRunning ? new int[] { 919, 900, 901, 902, 903 } : new int[] { 900, 901, 902, 903 };
			break;
		case DIFFICULTY:
			menuTitle = 900;
			ids = new int[] { 904, 905, 906, 918 };
			break;
		case GAME_MENU:
			menuTitle = 933;
			ids = new int[] { 912, 914, 915, 916, 917, 902, 941, 919 };
			break;
		case BATTLE_MENU:
			menuTitle = 933;
			ids = new int[] { 923, 920, 921, 909, 919 };
			break;
		case OPTIONS:
			menuTitle = 902;
			labels = new byte[][] { onOff(907, SoundManager.isSoundEnabled()), onOff(908, SoundManager.isVibrationEnabled()),
					onOff(909, BattleMap.showGrid), onOff(920, BattleMap.autoBattle), textFor(918) };
			return;
		case 8:
			menuTitle = 924;
			labels = new byte[6][];
			for (int i = 0; i < 6; i++) {
				labels[i] = appendText(textFor(925 + (i < 3 ? i : i + 9)), encodeText("" + (i < 3 ? Army.stats[4 + i] : Army.baseStat(i - 3))), (byte) -1);
			}
			return;
		case 5:
			menuTitle = 931;
			labels = new byte[menuItems.length + 1][];
			for (int i = 0; i < menuItems.length; i++) {
				labels[i] = appendText(appendText(textFor(BattleMap.unitNameId(menuItems[i])), encodeText("" + BattleMap.unitGoldCost(menuItems[i])), (byte) -1),
						encodeText(i == menuIndex ? " x" + amount : ""), (byte) 0);
			}
			labels[menuItems.length] = appendText(textFor(918), encodeText(" " + Army.gold), (byte) 0);
			return;
		case 14:
			buildList();
			return;
		case SPELLS:
			menuTitle = 916;
			buildSpells();
			return;
		case LOAD:
		case SAVE:
			menuTitle = s == LOAD ? 901 : 912;
			int n = recordCount("GRS");
			labels = new byte[n + (s == LOAD ? 1 : 2)][];
			// listing reads each save's days and difficulty into Army; the game in play keeps its own
			int days = Army.days, depth = Army.depth;
			for (int i = 0; i < n; i++) {
				labels[i] = encodeText("" + (i + 1));
				if (s == LOAD) {
					Army.loadState(i, true);
					labels[i] = appendText(appendTextId(appendTextId(labels[i], 904 + min(2, Army.depth), (byte) -1), 932, (byte) -1),
							encodeText("" + Army.days / 24), (byte) -1);
				}
			}
			Army.days = days;
			Army.depth = depth;
			labels[n] = textFor(s == LOAD ? 918 : 913);
			labels[labels.length - 1] = textFor(918);
			return;
		case 11:
			labels = new byte[sharedData[3]][];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = textFor(sharedData[4 + i * 2]);
			}
			return;
		default:
			return;
		}
		labels = new byte[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			labels[i] = textFor(ids[i]);
		}
	}

	private static byte[] onOff(int id, boolean on) {
		return appendTextId(textFor(id), on ? 910 : 911, (byte) -1);
	}

	/**
	 * Screen 14: sharedData = {list, opened by an event}. A depot met by the hero lists its
	 * contents first ("take"); then the hero's list: army, items (equipped ones marked), spell
	 * scrolls or quest entries.
	 */
	private static void buildList() {
		int list = sharedData[0];
		menuTitle = 914 + list;
		MapObject depot = BattleMap.currentEncounter;
		int taken = sharedData.length > 1 && sharedData[1] == 1 && depot != null && (depot.event == 5 || depot.event == 6) && depot.costs != null ? depot.costs.length / 2 : 0;
		int n = Army.slotUsed(list);
		labels = new byte[taken + n + 1][];
		listIds = new int[taken + n];
		for (int i = 0; i < taken; i++) {
			labels[i] = appendText(textFor(930), appendText(Army.artifactName(depot.costs[i * 2]), encodeText("" + depot.costs[i * 2 + 1]), (byte) -1), (byte) -1);
			listIds[i] = -1 - i;
		}
		for (int i = 0; i < n; i++) {
			int id = Army.getSlotId(list, i);
			byte[] name = list == 0 ? textFor(BattleMap.unitNameId(id)) : list == 1 ? Army.artifactName(id) : list == 2 ? textFor(Army.spellName(id)) : textFor(id);
			if (list == 1 && indexOfByte(id, Army.equipped) != -1) {
				name = appendText(encodeText("*"), name, (byte) 0);
			}
			labels[taken + i] = appendText(name, encodeText("" + Army.getSlotValue(list, i)), (byte) -1);
			listIds[taken + i] = i;
		}
		labels[taken + n] = textFor(918);
	}

	/** Mana spells 0-5 at the hero's power, then the spell scrolls of list 2. */
	private static void buildSpells() {
		int scrolls = Army.slotUsed(2);
		labels = new byte[7 + scrolls][];
		listIds = new int[6 + scrolls];
		for (int i = 0; i < 6; i++) {
			labels[i] = appendText(textFor(Army.spellName(i)), encodeText("" + Army.spellCost(i, spellPower())), (byte) -1);
			listIds[i] = i;
		}
		for (int i = 0; i < scrolls; i++) {
			labels[6 + i] = appendText(textFor(Army.spellName(Army.getSlotId(2, i))), encodeText("x" + Army.getSlotValue(2, i)), (byte) -1);
			listIds[6 + i] = 1 << 8 | Army.getSlotId(2, i);
		}
		labels[6 + scrolls] = textFor(918);
	}

	private static int spellPower() {
		return max(1, Army.totalKnowledge());
	}

	// ---------------------------------------------------------------------------------------
	// Keys

	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		key(keyCode, action);
	}

	protected void keyReleased(int keyCode) {
		keyState = 0;
	}

	private static synchronized void key(int keyCode, int action) {
		if (System.currentTimeMillis() < inputBlockedUntil || nextState != -1) {
			return;
		}
		boolean soft = keyCode == -6 || keyCode == -7;
		boolean fire = action == FIRE && !soft;
		switch (currentState) {
		case -4:
			if (isArrow(action)) {
				pressArrow(action);
			} else if (fire) {
				Army.confirmMove();
			} else if (soft && !Army.mapObjects[Army.activeObject].moving && Army.mapObjects[Army.activeObject].isPlayer) {
				if (keyCode == -6) {
					nextState = GAME_MENU;
				} else {
					sharedData = new short[] { 0, 0 };
					nextState = 14;
				}
			}
			return;
		case -5:
			if (isArrow(action)) {
				pressArrow(action);
			} else if (fire && BattleMap.units != null) {
				BattleMap.confirmAction();
			} else if (soft && BattleMap.units != null && !BattleMap.autoBattle) {
				boolean own = BattleMap.units[BattleMap.activeUnit].isPlayer && !BattleMap.actionTaken;
				if (keyCode == -7) {
					nextState = BATTLE_MENU;
				} else if (own && BattleMap.spellState != 0) {
					nextState = SPELLS;
				}
			}
			return;
		case MESSAGE:
			if (fire || soft) {
				nextState = messageNext;
			}
			return;
		case 15:
		case 16:
		case 25:
			if (action == UP || action == DOWN) {
				textScroll += action == UP ? -1 : 1;
			} else if (fire || soft) {
				if (currentState != 15) {
					Army.resetGame();
				}
				nextState = currentState == 15 ? -4 : -3;
			}
			return;
		case UNIT_INFO:
			if (action == UP || action == DOWN) {
				textScroll += action == UP ? -1 : 1;
			} else if (fire || soft) {
				nextState = info[20];
			}
			return;
		default:
			if (labels == null) {
				return;
			}
			if (action == UP || action == DOWN) {
				menuIndex = (menuIndex + (action == UP ? labels.length - 1 : 1)) % labels.length;
				if (currentState == 5) {
					amount = 1;
					buildMenu();
				}
			} else if (action == LEFT || action == RIGHT) {
				side(action == LEFT ? -1 : 1);
			} else if (fire) {
				select(menuIndex);
			} else if (soft && currentState != -3 && currentState != 11 && currentState != 8) {
				menuIndex = labels.length - 1;
				select(labels.length - 1);
			}
		}
	}

	private static boolean isArrow(int action) {
		return action == UP || action == DOWN || action == LEFT || action == RIGHT;
	}

	private static void pressArrow(int action) {
		keyState = action;
		firstKeyPress = true;
		messageTime = 0;
	}

	/** Left and right: the amount on the hiring screen, the list on screen 14. */
	private static void side(int d) {
		if (currentState == 5 && menuIndex < menuItems.length) {
			amount = max(1, amount + d);
			buildMenu();
		} else if (currentState == 14) {
			sharedData = new short[] { (short) ((sharedData[0] + d + 4) % 4), 0 };
			menuIndex = 0;
			buildMenu();
		}
	}

	private static void select(int i) {
		boolean back = i == labels.length - 1;
		switch (currentState) {
		case -3:
			i += Army.gameRunning ? 0 : 1;
			nextState = i == 0 ? -4 : i == 1 ? DIFFICULTY : i == 2 ? LOAD : i == 3 ? OPTIONS : -100;
			break;
		case DIFFICULTY:
			if (back) {
				nextState = -3;
				break;
			}
			Army.depth = i;
			Army.newGame();
			Army.playerSteps = -1;
			startGame();
			break;
		case LOAD:
			if (back) {
				nextState = -3;
			} else {
				Army.loadState(i, false);
				Army.mapObjects = null;
				currentMapName = null;
				startGame();
			}
			break;
		case SAVE:
			if (back) {
				nextState = GAME_MENU;
			} else {
				Army.saveState(i == labels.length - 2 ? -1 : i);
				showMessage(934, 82, false, -4);
			}
			break;
		case OPTIONS:
			if (i == 0) {
				SoundManager.setSoundEnabled(!SoundManager.isSoundEnabled());
			} else if (i == 1) {
				SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
			} else if (i == 2) {
				BattleMap.showGrid = !BattleMap.showGrid;
			} else if (i == 3) {
				BattleMap.autoBattle = !BattleMap.autoBattle;
			} else {
				nextState = optionsReturn;
				return;
			}
			buildMenu();
			break;
		case GAME_MENU:
			if (i >= 1 && i <= 4) {
				sharedData = new short[] { (short) (i - 1), 0 };
				nextState = 14;
			} else {
				nextState = i == 0 ? SAVE : i == 5 ? OPTIONS : i == 6 ? -3 : -4;
			}
			break;
		case BATTLE_MENU:
			nextState = -5;
			if (i == 0) {
				int u = Army.unitAt(BattleMap.units, cursorX, cursorY);
				if (u != -1) {
					showInfo(BattleMap.units[u].type, BattleMap.units[u].count, unitBonus(BattleMap.units[u]));
				}
			} else if (i == 1) {
				BattleMap.autoBattle = true;
			} else if (i == 2) {
				retreat();
			} else if (i == 3) {
				BattleMap.showGrid = !BattleMap.showGrid;
				BattleMap.updateReach();
			}
			break;
		case SPELLS:
			if (!back) {
				int spell = listIds[i] & 0xFF, mode = listIds[i] >> 8;
				if (mode == 1 || Army.spellCost(spell, spellPower()) <= Army.mana()) {
					BattleMap.spellState = 2 | mode << 2 | spell << 4 | spellPower() << 9;
				}
			}
			nextState = -5;
			break;
		case 5:
			if (back) {
				nextState = -4;
			} else {
				int type = menuItems[i], cost = BattleMap.unitGoldCost(type);
				Army.gold -= Army.addItem(0, type, amount, cost) * cost;
				needsRepaint = true;
				buildMenu();
			}
			break;
		case 8:
			if (i < 3) {
				Army.applyStats(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0, 0, 1);
			} else {
				Army.incrementStat(i - 3);
				Army.applyStats(0, 0, 0, 0, 1);
			}
			nextState = -4;
			break;
		case 11:
			BattleMap.pendingEvent = sharedData[5 + i * 2];
			nextState = -4;
			break;
		case 14:
			if (back) {
				nextState = -4;
			} else {
				selectEntry(listIds[i]);
				buildMenu();
			}
			break;
		}
	}

	/** Screen 14: take a depot entry, show a unit's info, or equip and unequip an item. */
	private static void selectEntry(int entry) {
		int list = sharedData[0];
		if (entry < 0) {
			MapObject depot = BattleMap.currentEncounter;
			int k = -1 - entry;
			Army.addItem(1, depot.costs[k * 2], depot.costs[k * 2 + 1], 0);
			depot.costs = splice(depot.costs, new short[0], k * 2, 1, 2);
			for (int j = 0; Army.depotRecords != null && j < Army.depotRecords.length; j += 3 + Army.depotRecords[j + 2] * 2) {
				if (Army.depotRecords[j] == depot.objectId && Army.depotRecords[j + 1] == Army.currentMap) {
					Army.depotRecords = splice(Army.depotRecords, new short[0], j + 3 + k * 2, 1, 2);
					Army.depotRecords[j + 2]--;
					break;
				}
			}
		} else if (list == 0) {
			showInfo(Army.getSlotId(0, entry), Army.getSlotValue(0, entry),
					new int[] { Army.totalAttack(), Army.totalDefense(), Army.totalAttack(), Army.totalDefense() });
		} else if (list == 1) {
			short code = (short) Army.getSlotId(1, entry);
			// a worn item comes off; another goes into a free slot, if there is one
			int worn = indexOfByte(code, Army.equipped);
			int slot = worn != -1 ? worn : indexOfByte(-1, Army.equipped);
			if (slot != -1) {
				Army.equipped[slot] = worn != -1 ? -1 : code;
			}
		}
	}

	/** A new or loaded game starts on the hero's map with the hero's turn. */
	private static void startGame() {
		Army.gameRunning = true;
		inBattle = false;
		Army.finishedObject = -1;
		BattleMap.currentEncounter = null;
		nextState = -4;
	}

	private static int[] unitBonus(Unit u) {
		short[] base = BattleMap.unitBaseStats(u.type);
		return new int[] { u.attack - base[0], u.defence - base[1], u.rangedAttack - base[2], u.rangedDefence - base[3] };
	}

	/** Opens the unit info screen, which returns to the current screen. */
	private static void showInfo(int type, int count, int[] bonus) {
		layout = battleLayout;
		info = BattleMap.unitInfo(type, count, bonus, 3);
		info[20] = (short) (currentState == BATTLE_MENU ? -5 : currentState);
		nextState = UNIT_INFO;
	}

	/** Flight: survivors are halved and the battle ends without rewards. */
	private static void retreat() {
		BattleMap.collectResults(true);
		BattleMap.units = null;
		path = null;
		messageTime = 0;
		SoundManager.clearQueue();
		nextState = 15;
	}

	// ---------------------------------------------------------------------------------------
	// Drawing the screens

	private static void draw() {
		layouts();
		Graphics g = og;
		switch (currentState) {
		case -4:
			if (Army.mapObjects != null) {
				Army.paint(g);
			}
			break;
		case -5:
			BattleMap.paint(g);
			break;
		case 11:
			drawBackground(g, screenClip);
			drawBox(g, sharedData[1], sharedData[2] == -1 ? null : textFor(sharedData[2]));
			break;
		case MESSAGE:
			drawBox(g, -1, textBuffer);
			break;
		case 15:
		case 16:
		case 25:
			clear(g);
			textScroll = drawTextBlock(g, textBuffer, lineBreaks, textScroll, new int[] { 4, 4, width - 4, height - 18 }, 0, 0, 0);
			drawSoftKeys(g, -1, 27);
			break;
		case UNIT_INFO:
			clear(g);
			drawTextBlock(g, textBuffer, titleBreaks, 0, layout[2], 0, 1, 0);
			BattleMap.drawUnitInfo(g, info, 3, 0);
			drawSoftKeys(g, -1, 27);
			break;
		default:
			if (labels != null) {
				clear(g);
				drawMenu(g, 4, 4 + (menuTitle == -1 ? 0 : lineHeight() + 4));
				if (menuTitle != -1) {
					drawText(g, menuTitle, width / 2, 4, 1, currentClip, 1);
				}
				drawSoftKeys(g, -1, 27);
			}
		}
	}

	private static void clear(Graphics g) {
		setClip(g, currentClip);
		g.setColor(0x101030);
		g.fillRect(0, 0, width, height);
	}

	private static void drawMenu(Graphics g, int x, int top) {
		int lh = lineHeight() + 2, visible = (height - 20 - top) / lh, first = max(0, menuIndex - visible + 1);
		for (int i = first; i < min(labels.length, first + visible); i++) {
			int y = top + (i - first) * lh;
			if (i == menuIndex) {
				setClip(g, currentClip);
				g.setColor(0x4060A0);
				g.fillRect(x - 2, y, width - 2 * x + 4, lh);
			}
			drawText(g, labels[i], x, y + 1, 0, currentClip, i == menuIndex ? 1 : 0);
		}
	}

	/** A box over the view with a title, a wrapped text and the option list (labels). */
	private static void drawBox(Graphics g, int title, byte[] text) {
		int[] r = { 8, 8, width - 8, height - 20 };
		setClip(g, currentClip);
		g.setColor(0x101030);
		g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
		g.setColor(0xC0C0C0);
		g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
		int top = r[1] + 4;
		if (title != -1) {
			drawText(g, title, width / 2, top, 1, r, 1);
			top += lineHeight() + 2;
		}
		if (text != null) {
			short[] breaks = wrapText(text, r[2] - r[0] - 8);
			drawTextBlock(g, text, breaks, 0, new int[] { r[0] + 4, top, r[2] - 4, r[3] }, 0, 0, 0);
			top += (breaks.length - 1) * lineHeight() + 4;
		}
		if (labels != null) {
			drawMenu(g, r[0] + 6, top);
		}
		drawSoftKeys(g, -1, currentState == MESSAGE ? 27 : -1);
	}
}
