/*
 * Holds the campaign state in static fields and arrays: world-object records from the "quest"
 * resource, artifact and spell tables read from "defData.sav", and the player's stats array, which
 * also stores variable-length slot lists. updateFrame drives each frame: nextTurn hands control to
 * the next object by objectId order, objects near the view are updated, and then either the moving
 * object is followed or cursor keys are read. paint draws the map, objects, path and HUD from the
 * same shared state. An artifact is a base entry plus a trait entry and an item entry packed into
 * one short code, and their bonuses and abilities are merged on demand. newGame or loadState must
 * fill stats, equipped, cooldowns and objectRecords before the turn and paint code runs, and
 * saveState writes them back in the order loadState reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Army {
	/**
	 * Turn counter: nextTurn lowers it once per turn, the HUD shows days / 24, and newGame starts
	 * it at 24 times 30, 21 or 18 depending on depth.
	 */
	public static int days = 0;
	/**
	 * initObjects takes it from field 2 of record 0. It picks which records become objects, sets the
	 * default menu item 660 + currentMap, and names the cooldown entry that the 24-turn reset leaves
	 * alone.
	 */
	public static byte currentMap = -1;
	/**
	 * Map to load next, or -1 for no change. MapObject sets it when the player walks off a map
	 * edge: currentMap -1 or +1 west and east, -3 or +3 north and south.
	 */
	public static int nextMap = -1;
	/**
	 * Index into mapObjects of the unit that has control. Most turn and paint code reads
	 * mapObjects[activeObject] without a bounds check, so it must stay valid whenever mapObjects is
	 * non-null.
	 */
	public static int activeObject = -1;
	public static MapObject[] mapObjects = null;
	public static Sprite[] decorations = null;
	/**
	 * Rectangle {x, y, width, height} in tiles, set by markRedrawAround. paint hands it to
	 * markRedraw once and then empties it.
	 */
	public static int[] redrawRect = new int[0];
	// 14 shorts per world-object record
	public static short[] objectRecords;
	/**
	 * Optional destination for the next isPlayer unit that is selected. selectUnit uses
	 * targetX as the x and targetY as the y, then resets both to -1.
	 */
	public static int targetX = -1;
	public static int targetY = -1;
	/**
	 * objectId of the unit whose turn just ended, or -1 when no turn change is pending. nextTurn does
	 * nothing while it is -1.
	 */
	public static int finishedObject = -1;
	public static boolean gameRunning = false;
	/**
	 * Saved with each game: 0 gives 30 days, 1 gives 21 and any other value 18.
	 */
	public static int depth = 1;
	/**
	 * updateFrame steps the camera by 2 << (speedLevel + 1), so speedLevel 1 gives 8.
	 */
	public static int speedLevel = 1;
	public static int x = -1;
	/**
	 * Number of six-value unit entries read by readIndex.
	 */
	public static int unitCount;

	/**
	 * The first byte gives the record count, and each record then holds three bytes followed by
	 * eleven shorts, 14 values in all. Read errors are swallowed, leaving objectRecords partly
	 * filled, or unchanged if the error came before the array was made.
	 */
	private static void loadObjectRecords() {
		try {
			DataInputStream stream = GameCanvas.openResource("quest");
			objectRecords = new short[stream.readByte() * 14];
			for (int offset = 0; offset < objectRecords.length; offset++) {
				// the first three fields of each record are stored as bytes
				objectRecords[offset] = (offset % 14) < 3 ? stream.readByte() : stream.readShort();
			}
			stream.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Needs objectRecords to be filled by loadObjectRecords or loadState first.
	 */
	public static int objectCount() {
		return objectRecords.length / 14;
	}

	/**
	 * Sentinel arguments leave fields alone. Fields 0 and 1 are written only when one of the first
	 * two arguments is nonzero (or index is 0), and then each only if its argument is not
	 * negative. Field 2 is kept on -1 and negated on -125, and field 5 is kept on -1. For example
	 * placeObject(12, -1, -1, -125, 73) leaves fields 0 and 1, turns field 2 from d into -d and sets
	 * field 5 to 73. An out-of-range index does nothing.
	 */
	public static void placeObject(int index, int x, int y, int map, int event) {
		if (index < 0 || index >= objectCount()) {
			return;
		}
		if (x != 0 || y != 0 || index == 0) {
			if (x >= 0) {
				objectRecords[index * 14] = (short) x;
			}
			if (y >= 0) {
				objectRecords[index * 14 + 1] = (short) y;
			}
		}
		if (map != -1) {
			// -125 toggles the sign of the stored value
			if (map == -125) {
				// A negated field 2 no longer equals a nonzero map in buildObjects, so the
				// object drops out of that map's objects until it is negated back.
				objectRecords[index * 14 + 2] = (short) -objectRecords[index * 14 + 2];
			} else {
				objectRecords[index * 14 + 2] = (short) map;
			}
		}
		if (event != -1) {
			objectRecords[index * 14 + 5] = (short) event;
		}
	}

	/**
	 * Field 0: the object's tile x. nextTurn uses fields 0 and 1 of record 0 as the x and y that
	 * units without isPlayer must reach.
	 */
	public static final int objectX(int index) {
		return objectRecords[index * 14];
	}

	/**
	 * Field 1: the object's tile y.
	 */
	public static final int objectY(int index) {
		return objectRecords[index * 14 + 1];
	}

	/**
	 * Field 2: the object's map index. buildObjects compares it with the map; it may be negative
	 * after placeObject toggles it, which takes the object off every map.
	 */
	public static final int objectMap(int index) {
		return objectRecords[index * 14 + 2];
	}

	/**
	 * Field 5: the event id run when the object is touched.
	 */
	public static final int objectEvent(int index) {
		return objectRecords[index * 14 + 5];
	}

	/**
	 * Field 3 packs two values: the low four bits here, and the bits above them, shifted down by
	 * four, in objectUnitKind. A value of 0x25 gives 5 here and 2 there. The low bits are the
	 * object's level, its move steps per turn.
	 */
	public static final int objectLevel(int index) {
		return objectRecords[index * 14 + 3] & 0xF;
	}

	/**
	 * The unit kind. A negative kind hides the object (no sprite); its absolute value is the battle
	 * unit type whose sprite is used.
	 */
	public static final int objectUnitKind(int index) {
		return objectRecords[index * 14 + 3] >> 4;
	}

	/**
	 * Field 4: the sprite. The low 13 bits are the id, and type 2 in bits 13-15 means flying.
	 */
	public static final int objectSprite(int index) {
		return objectRecords[index * 14 + 4];
	}

	/**
	 * Sprite id of the player's object: the low 13 bits of field 4 of record 0. The flying flag is
	 * passed separately.
	 */
	public static int playerSprite() {
		return objectSprite(0) & Sprite.TYPE_MASK;
	}

	/**
	 * Field 6: the icon or name id shown for the object.
	 */
	public static final int objectName(int index) {
		return objectRecords[index * 14 + 6];
	}

	/**
	 * The object's army as (unit type, count) pairs.
	 * Fields 7 to 12 each pack an id in the high byte and a count in the low byte. Only fields
	 * with a nonzero count are kept, as (id, count) pairs in field order. A field of 0x0305 adds 3
	 * and 5, while 0x0700 is skipped. The 12-entry buffer is then trimmed to twice the number
	 * kept.
	 */
	public static short[] objectArmy(int index) {
		short[] buffer = new short[12];
		int count = 0;
		for (int itemIndex = 0; itemIndex < 6; itemIndex++) {
			if ((objectRecords[index * 14 + 7 + itemIndex] & 0xFF) > 0) {
				buffer[count * 2] = (short) (objectRecords[index * 14 + 7 + itemIndex] >> 8);
				buffer[count * 2 + 1] = (short) (objectRecords[index * 14 + 7 + itemIndex] & 0xFF);
				count++;
			}
		}
		return GameCanvas.truncate(buffer, count * 2);
	}

	/**
	 * Reads the unit table and then the item table. loadDefData calls it after BattleMap.loadUnitTypes
	 * and before readSpells, and that order must match the stream.
	 */
	private static void readRecords(DataInputStream stream) {
		readIndex(stream);
		readItems(stream);
	}

	private static short[] indexes;
	/**
	 * Each unit entry is six values, all shorts except the fifth, which is a byte: name, packed icon,
	 * bonus bits with the cost above bit 9, ability bits, level and delay. Errors are swallowed.
	 */
	private static void readIndex(DataInputStream stream) {
		try {
			unitCount = stream.readByte();
			indexes = new short[unitCount * 6];
			for (int index = 0; index < unitCount; index++) {
				indexes[index * 6] = stream.readShort();
				indexes[index * 6 + 1] = stream.readShort();
				indexes[index * 6 + 2] = stream.readShort();
				indexes[index * 6 + 3] = stream.readShort();
				indexes[index * 6 + 4] = stream.readByte();
				indexes[index * 6 + 5] = stream.readShort();
			}
		} catch (Exception ignored) {
		}
	}

	private static final int unitName(int index) {
		return indexes[index * 6];
	}

	public static final int unitDelay(int index) {
		return indexes[index * 6 + 5];
	}

	/**
	 * Only the low 13 bits of field 1 are the x; the top three bits are masked off.
	 */
	public static int unitIcon(int index) {
		return indexes[index * 6 + 1] & 0x1FFF;
	}

	/**
	 * Field 2 shares its low nine bits with the bonus values that unitBonuses reads. The cost is what
	 * lies above them, and it keeps its sign because >> is a signed shift.
	 */
	public static final int unitCost(int index) {
		return indexes[index * 6 + 2] >> 9;
	}

	private static final byte[] unitBonuses(int index) {
		return unpackBonuses(indexes[index * 6 + 2]);
	}

	// three signed 2-bit values, each followed by a sign bit
	private static byte[] unpackBonuses(short value) {
		// Bits 0-1 give a magnitude and bit 2 its sign, and bits 3-5 and 6-8 follow the same
		// pattern. For 13 (binary 1101) the result starts -1, 1, 0. Entries 3 and 4 are always 0.
		byte[] buffer = new byte[5];
		buffer[0] = (byte) ((value & 3) * (((value >> 2) & 1) == 1 ? -1 : 1));
		buffer[1] = (byte) (((value >> 3) & 3) * (((value >> 5) & 1) == 1 ? -1 : 1));
		buffer[2] = (byte) (((value >> 6) & 3) * (((value >> 8) & 1) == 1 ? -1 : 1));
		return buffer;
	}

	private static byte[] unitAbilities(int index) {
		return bitPositions(indexes[index * 6 + 3]);
	}

	private static final int unitLevel(int index) {
		return indexes[index * 6 + 4];
	}

	// positions of the set bits among the low 13 bits
	private static byte[] bitPositions(short value) {
		// For 5 (binary 101) the result is {0, 2}.
		byte[] data = new byte[6];
		int count = 0;
		for (int index = 0; index < 13; index++) {
			if (((value >> index) & 1) == 1) {
				data[count++] = (byte) index;
			}
		}
		return GameCanvas.truncate(data, count);
	}

	/**
	 * The traitCount entries come first and the itemCount entries after them, five values each
	 * (all shorts except the fourth, a byte). Indices into items run over both groups, so
	 * item-group entries start at traitCount.
	 */
	private static void readItems(DataInputStream stream) {
		try {
			traitCount = stream.readByte();
			itemCount = stream.readByte();
			items = new short[(traitCount + itemCount) * 5];
			for (int itemIndex = 0; itemIndex < traitCount + itemCount; itemIndex++) {
				items[itemIndex * 5] = stream.readShort();
				items[itemIndex * 5 + 1] = stream.readShort();
				items[itemIndex * 5 + 2] = stream.readShort();
				items[itemIndex * 5 + 3] = stream.readByte();
				items[itemIndex * 5 + 4] = stream.readShort();
			}
		} catch (Exception ignored) {
		}
	}

	private static final int itemName(int index) {
		return items[index * 5];
	}

	private static short[] items;
	private static final byte[] itemBonuses(int index) {
		return unpackBonuses(items[index * 5 + 1]);
	}

	private static byte[] itemAbilities(int index) {
		return bitPositions(items[index * 5 + 2]);
	}

	/**
	 * The bit positions set in field 3 name the unit cost groups this entry can pair with, and
	 * findItemForUnit compares them with unitCost.
	 */
	private static final byte[] unitPattern(int index) {
		return bitPositions(items[index * 5 + 3]);
	}

	private static final int itemLevel(int index) {
		return items[index * 5 + 4];
	}

	public static int traitCount;
	public static int itemCount;
	/**
	 * Collects every entry of the chosen group whose pattern contains the unit's cost group, then
	 * picks one with random(found - 1). Category 0 searches the traits and returns their index
	 * as is. Any other category searches the item group and returns the index minus traitCount,
	 * which unpackItem adds back. The break makes sure each entry is counted once.
	 */
	private static int findItemForUnit(int unit, int category) {
		int unitGroup = unitCost(unit);
		int found = 0;
		byte[] matches = new byte[GameCanvas.max(traitCount, itemCount)];
		if (category == 0) {
			for (int item = 0; item < traitCount; item++) {
				byte[] patterns = unitPattern(item);
				for (int patternIndex = 0; patternIndex < patterns.length; patternIndex++) {
					if (patterns[patternIndex] == unitGroup) {
						matches[found++] = (byte) item;
						break;
					}
				}
			}
		} else {
			for (int item = traitCount; item < traitCount + itemCount; item++) {
				byte[] patterns = unitPattern(item);
				for (int patternIndex = 0; patternIndex < patterns.length; patternIndex++) {
					if (patterns[patternIndex] == unitGroup) {
						matches[found++] = (byte) (item - traitCount);
						break;
					}
				}
			}
		}
		return matches[GameCanvas.random(found - 1)];
	}

	// code layout: bits 0-4 unit, bits 5-10 first item, bits 11-15 second item
	public static short randomArtifact() {
		// Draws a unit with random(16), then a trait and an item it can pair with, and packs
		// them as the comment above shows. For unit 3, trait 2 and item 1 the code is 3 + (2 << 5)
		// + (1 << 11) = 2115. A code that lands in 0 to unitCount - 1 is rejected and drawn again
		// by recursion.
		int unit = GameCanvas.random(16);
		short code = (short) (unit | (findItemForUnit(unit, 0) << 5) | (findItemForUnit(unit, 1) << 11));
		if (code >= 0 && code < unitCount) {
			return randomArtifact();
		}
		return code;
	}

	public static int unpackUnit(int code) {
		return code & 31;
	}

	/**
	 * Bits 5-10 give the trait index. For 2115 this is (2115 >> 5) & 63 = 66 & 63 = 2.
	 */
	public static int unpackTrait(int code) {
		return (code >> 5) & 63;
	}

	/**
	 * Bits 11-15 give the item index within the item group, so traitCount is added to reach its
	 * entry in items. For 2115 this is 1 + traitCount.
	 */
	public static int unpackItem(int code) {
		return ((code >> 11) & 31) + traitCount;
	}

	/**
	 * A low index below 17 marks a combination. It chains the glyph data of the trait's field 0,
	 * the unit's tile and the item's field 0 through appendTextId, with -1 as the last argument.
	 * Low indexes 17 to 31 use only that entry's tile glyph.
	 */
	public static byte[] artifactName(int code) {
		int index = unpackUnit(code);
		if (index < 17) {
			int first = unpackTrait(code);
			int second = unpackItem(code);
			return GameCanvas.appendTextId(
					GameCanvas.appendTextId(GameCanvas.textFor(itemName(first)), unitName(index), (byte) -1),
					itemName(second),
					(byte) -1);
		}
		return GameCanvas.textFor(unitName(index));
	}

	/**
	 * Adds the unit's byte field to field 4 of both its trait entry and its item entry.
	 */
	public static int sumLevels(int code) {
		return unitLevel(unpackUnit(code)) + itemLevel(unpackTrait(code)) + itemLevel(unpackItem(code));
	}

	/**
	 * Adds the three bonus values of the unit, trait and item component by component. unpackBonuses
	 * returns a new array on each call, so writing into base changes no table. With unit (1, 0,
	 * -1), trait (0, 2, 0) and item (1, 0, 0) the result starts (2, 2, -1).
	 */
	public static byte[] artifactBonuses(int code) {
		byte[] base = unitBonuses(unpackUnit(code));
		byte[] trait = itemBonuses(unpackTrait(code));
		byte[] item = itemBonuses(unpackItem(code));
		for (int index = 0; index < base.length; index++) {
			base[index] = (byte) (base[index] + trait[index] + item[index]);
		}
		return base;
	}

	/**
	 * Builds the union of the unit's ability bits with those of its trait and item, keeping the
	 * unit's own bits first and skipping duplicates. For unit {0, 3}, trait {3, 5} and item {1}
	 * the result is {0, 3, 5, 1}.
	 */
	public static byte[] artifactAbilities(int code) {
		byte[] data = unitAbilities(unpackUnit(code));
		byte[] trait = itemAbilities(unpackTrait(code));
		byte[] item = itemAbilities(unpackItem(code));
		int count = data.length;
		data = GameCanvas.truncate(data, count + trait.length + item.length);
		// The added tail is set to -1 before any search. Position 0 is a valid bit, so this way it
		// is found only where it was really stored.
		for (int index = count; index < data.length; index++) {
			data[index] = -1;
		}
		if (trait.length != 0) {
			for (int index = 0; index < trait.length; index++) {
				if (GameCanvas.indexOfByte(trait[index], data) == -1) {
					data[count++] = trait[index];
				}
			}
		}
		if (item.length != 0) {
			for (int index = 0; index < item.length; index++) {
				if (GameCanvas.indexOfByte(item[index], data) == -1) {
					data[count++] = item[index];
				}
			}
		}
		// Trims off the -1 slots that duplicates left unused.
		return GameCanvas.truncate(data, count);
	}

	/**
	 * True when the combined bit list of any equipped code contains code. Empty equipment slots
	 * hold -1 and are skipped.
	 */
	public static boolean hasEquippedAbility(int code) {
		for (int index = 0; index < equipped.length; index++) {
			if (equipped[index] != -1 && GameCanvas.indexOfByte(code, artifactAbilities(equipped[index])) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first byte gives the entry count, and each entry is four shorts. Unlike the other
	 * readers, errors here print a stack trace.
	 */
	private static void readSpells(DataInputStream stream) {
		try {
			spells = new short[stream.readByte() * 4];
			for (int index = 0; index < spells.length; index++) {
				spells[index] = stream.readShort();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static final short spellName(int index) {
		return spells[4 * index];
	}

	/**
	 * Only the low 13 bits of field 1 form the count.
	 */
	public static final short spellIcon(int index) {
		return (short) (spells[4 * index + 1] & 8191);
	}

	public static final short tableRank(int index) {
		return spells[4 * index + 2];
	}

	public static final short spellTargetType(int index) {
		return (short) (spells[4 * index + 3] & 15);
	}

	/**
	 * For spell 0 to 5 the mana per power is 5 × 2^(spell mod 3), less 5 when spell is 4. That gives
	 * 5, 10, 20, 5, 5, 20, which is multiplied by power and cast to short. Spell 6 and above
	 * costs 0. Spell 2 with power 3 gives 60.
	 */
	public static final int spellCost(int spell, int power) {
		return (short) (spell >= 6 ? 0 : (5 * GameCanvas.power(2, spell % 3) - (spell == 4 ? 5 : 0)) * power);
	}

	/**
	 * Ignored while the active unit moves or a drag is running. Keys repeat at most every 250 ms.
	 * When firstKeyPress is set, the timer restarts and the flag is cleared, so the next repeat waits
	 * another 250 ms.
	 */
	private static void input() {
		if (mapObjects[activeObject].moving || GameCanvas.dragging) {
			return;
		}
		if (GameCanvas.keyState != 0
				&& System.currentTimeMillis() - GameCanvas.messageTime >= 250L) {
			if (GameCanvas.firstKeyPress) {
				GameCanvas.messageTime = System.currentTimeMillis();
				GameCanvas.firstKeyPress = false;
			}
			// Key 1 moves the cursor up a row, 6 down, 2 left and 5 right, each stopping at the
			// map edge.
			if (GameCanvas.keyState == 1
					&& GameCanvas.cursorY > 0) {
				GameCanvas.cursorY--;
			} else if (GameCanvas.keyState == 6
					&& GameCanvas.cursorY < GameCanvas.mapRows() - 1) {
				GameCanvas.cursorY++;
			} else if (GameCanvas.keyState == 2
					&& GameCanvas.cursorX > 0) {
				GameCanvas.cursorX--;
			} else if (GameCanvas.keyState == 5
					&& GameCanvas.cursorX < GameCanvas.mapCols() - 1) {
				GameCanvas.cursorX++;
			}
			// When the cursor leaves the visible window, a one-tile drag scrolls the view. On the
			// right and bottom this already happens when the cursor reaches the last visible
			// column or row.
			if (GameCanvas.cursorX
					- (GameCanvas.cameraX / GameCanvas.tileWidth) < 0) {
				GameCanvas.startDrag(-GameCanvas.tileWidth, 0);
			}
			if (GameCanvas.cursorY
					- (GameCanvas.cameraY / GameCanvas.tileHeight) < 0) {
				GameCanvas.startDrag(0, -GameCanvas.tileHeight);
			}
			if (GameCanvas.cursorY
					- (GameCanvas.cameraY / GameCanvas.tileHeight) > GameCanvas.visibleRows - 2) {
				GameCanvas.startDrag(0, GameCanvas.tileHeight);
			}
			if (GameCanvas.cursorX
					- (GameCanvas.cameraX / GameCanvas.tileWidth) > GameCanvas.viewColumns - 2) {
				GameCanvas.startDrag(GameCanvas.tileWidth, 0);
			}
			// The menu shows the name of the object under the cursor, or 660 + currentMap when no object
			// is there.
			GameCanvas.sharedData = new short[] { (short) (660 + currentMap) };
			for (int objectIndex = 0; objectIndex < mapObjects.length; objectIndex++) {
				if (mapObjects[objectIndex].tileX == GameCanvas.cursorX
						&& mapObjects[objectIndex].tileY == GameCanvas.cursorY) {
					GameCanvas.sharedData[0] = mapObjects[objectIndex].nameId;
					break;
				}
			}
		}
	}

	/**
	 * Starting a move takes two calls. If there is no path yet, or the cursor is no longer on its
	 * end (the last two bytes of path), a new path to the cursor is found and the call
	 * returns. Once the cursor sits on the path's end, the unit starts moving and the tiles around
	 * it are marked for redraw. Only isPlayer units that stand still are handled.
	 */
	public static final void confirmMove() {
		if (!mapObjects[activeObject].isPlayer || mapObjects[activeObject].moving) {
			return;
		}
		if (GameCanvas.path == null
				|| GameCanvas.cursorX != GameCanvas.path[GameCanvas.path.length - 2]
				|| GameCanvas.cursorY != GameCanvas.path[GameCanvas.path.length - 1]) {
			GameCanvas.path = GameCanvas.findPath(mapObjects[activeObject].tileX,
					mapObjects[activeObject].tileY, GameCanvas.cursorX,
					GameCanvas.cursorY, 0, 0);
			return;
		}
		mapObjects[activeObject].moving = true;
		markRedrawAround(mapObjects[activeObject].tileX, mapObjects[activeObject].tileY);
	}

	/**
	 * A pending turn change is handled first, so the rest of the frame works with the new active
	 * unit.
	 */
	public static final void updateFrame() {
		nextTurn();
		if (mapObjects != null) {
			for (int index = 0; index < mapObjects.length; index++) {
				// Units are updated only within one tile of the visible area, measured from their
				// pixel offsets.
				if (mapObjects[index].pixelX
						- GameCanvas.cameraX > -GameCanvas.tileWidth
						&& mapObjects[index].pixelX
						- GameCanvas.cameraX < (GameCanvas.viewColumns + 1)
						* GameCanvas.tileWidth
						&& mapObjects[index].pixelY
						- GameCanvas.cameraY > -GameCanvas.tileHeight
						&& mapObjects[index].pixelY
						- GameCanvas.cameraY < (GameCanvas.visibleRows + 1)
						* GameCanvas.tileHeight) {
					mapObjects[index].update();
				}
			}
			// While the active unit moves the camera follows it; cursor input is read only
			// when it stands still.
			if (mapObjects[activeObject].moving) {
				GameCanvas.centerCameraOn(mapObjects[activeObject].pixelX,
						mapObjects[activeObject].pixelY);
			} else {
				input();
			}
		}
		GameCanvas.stepCamera(2 << (speedLevel + 1));
		GameCanvas.updateViewport(true);
		// Rewards and the level-up message wait until no script runs, no screen change is queued and
		// no map action is pending.
		if (BattleMap.sequenceLength == 0
				&& GameCanvas.nextState == -1
				&& BattleMap.pendingEvent == -1) {
			if (pendingReward != -1) {
				// pendingReward holds a reward. Values 6 to 8 are spell scrolls, added to slot 2 and
				// announced with the spell's name. Any other value is a packed artifact code,
				// added to slot 1 and shown with its sprite. Clearing it afterwards grants the
				// reward once.
				if (pendingReward >= 6 && pendingReward <= 8) {
					addItem(2, pendingReward, 1, 0);
					GameCanvas.showMessage(
							GameCanvas.appendText(
							GameCanvas.textFor(spellName(pendingReward)),
							new byte[] { (byte) 254, (byte) 201, (byte) 254 },
							(byte) -1), 82, false, -4);
				} else {
					addItem(1, pendingReward, 1, 0);
					GameCanvas.showMessage(
							GameCanvas.appendText(
							artifactName(pendingReward),
							new byte[] { (byte) 254,
									(byte) -unitIcon(unpackUnit(pendingReward)),
									(byte) 254 }, (byte) -1), 82, false, -4);
				}
				pendingReward = -1;
			}
			// At depth 3 the threshold is 6000 experience, and once depth reaches 20 no message
			// shows.
			if (experience >= levelThreshold(heroLevel())
					&& heroLevel() < 20) {
				GameCanvas.showMessage(792, 82, false, 8);
			}
		}
	}

	public static int levelThreshold(int v) {
		return 2000 * v;
	}

	/**
	 * Gives control to the unit with the smallest absolute objectId above finishedObject. If none
	 * is higher, the last isPlayer unit gets it. With finishedObject 3 and objectIds 1, 4 and 6 the
	 * unit with objectId 4 is chosen. 250 is the not-found value, so objectIds must stay below it.
	 * The unit that just finished loses control.
	 */
	public static void nextTurn() {
		if (finishedObject == -1) {
			return;
		}
		int next = 250;
		int lowest = 250;
		int last = 250;
		int current = GameCanvas.abs(finishedObject);
		for (int count = 0; count < mapObjects.length; count++) {
			int value = GameCanvas.abs(mapObjects[count].objectId);
			if (value > current && value < lowest) {
				lowest = value;
				next = count;
			}
			if (mapObjects[count].objectId == finishedObject) {
				mapObjects[count].selected = false;
			}
			if (mapObjects[count].isPlayer) {
				last = count;
			}
		}
		if (next == 250) {
			next = last;
		}
		activeObject = next;
		finishedObject = mapObjects[activeObject].objectId;
		// Units without isPlayer are checked before they get a turn. If their level does not
		// exceed base stat 0, or they cannot reach the x and y in fields 0 and 1 of record 0 within
		// level steps, their turn is skipped. The skip recurses with finishedObject now set to their
		// objectId, so the search moves on.
		if (!mapObjects[activeObject].isPlayer) {
			if (mapObjects[activeObject].level - baseStat(0) <= 0) {
				nextTurn();
				return;
			}
			GameCanvas.path = GameCanvas.findPath(
					mapObjects[activeObject].tileX, mapObjects[activeObject].tileY,
					objectX(0), objectY(0),
					0, 0);
			if (GameCanvas.path == null || GameCanvas.path.length / 2 > mapObjects[activeObject].level) {
				GameCanvas.path = null;
				nextTurn();
				return;
			}
		}
		// Selecting refills the unit's move budget, and then one turn passes. days drops, stats[7]
		// gains totalKnowledge (capped in applyStats), and the budget is copied to playerSteps.
		selectUnit(activeObject, true);
		GameCanvas.centerCameraOn(GameCanvas.cursorX * GameCanvas.tileWidth, GameCanvas.cursorY * GameCanvas.tileHeight);
		days--;
		GameCanvas.needsRepaint = true;
		applyStats(0, 0, 0, totalKnowledge(), 0);
		playerSteps = (short) mapObjects[activeObject].steps;
		// At zero days screen 25 is queued with message 551, unless another screen change is
		// already pending.
		if (days <= 0 && GameCanvas.nextState == -1) {
			GameCanvas.sharedData = new short[] { 551, -1 };
			GameCanvas.nextState = 25;
		}
		// Every 24 turns all cooldowns except the one at currentMap are reset. Every 7 turns the depot
		// records are cleared and each set flag from 20 to 25 pays its fixed gold.
		if (days % 24 == 0) {
			for (int index = 0; index < cooldowns.length; index++) {
				if (index != currentMap) {
					cooldowns[index] = 0;
				}
			}
		}
		if (days % 7 == 0) {
			depotRecords = null;
			if (BattleMap.questFlags[20] == 1) {
				gold += 500;
			}
			if (BattleMap.questFlags[21] == 1) {
				gold += 1000;
			}
			if (BattleMap.questFlags[22] == 1) {
				gold += 1000;
			}
			if (BattleMap.questFlags[23] == 1) {
				gold += 500;
			}
			if (BattleMap.questFlags[24] == 1) {
				gold += 1000;
			}
			if (BattleMap.questFlags[25] == 1) {
				gold += 1000;
			}
		}
		// Clearing finishedObject makes this run once per change, and input is then held off for 500
		// ms.
		finishedObject = -1;
		GameCanvas.pause(500);
		System.gc();
	}

	/**
	 * Puts the cursor on the unit. For an isPlayer unit with a stored target, it puts the
	 * cursor on the target instead and prepares a path there. restoreTurn refills steps from level,
	 * and paintPath measures steps against that budget.
	 */
	public static void selectUnit(int index, boolean restoreTurn) {
		if (mapObjects[index].isPlayer && targetX != -1 && targetY != -1) {
			GameCanvas.path = GameCanvas.findPath(mapObjects[index].tileX,
					mapObjects[index].tileY, targetX, targetY, 0, 0);
			GameCanvas.cursorX = targetX;
			GameCanvas.cursorY = targetY;
			targetX = -1;
			targetY = -1;
		} else {
			GameCanvas.cursorX = mapObjects[index].tileX;
			GameCanvas.cursorY = mapObjects[index].tileY;
		}
		mapObjects[index].selected = true;
		if (restoreTurn) {
			mapObjects[index].steps = mapObjects[index].level;
		}
	}

	/**
	 * Draw order matters. The map comes first, then objects, then the path and cursor (only while
	 * the active unit stands still, and the cursor only when not paused), then the menu item and
	 * HUD frame last.
	 */
	public static final void paint(Graphics graphics) {
		if (redrawRect.length > 0) {
			GameCanvas.markRedraw(redrawRect, true);
			redrawRect = new int[0];
		}
		GameCanvas.drawMap(graphics, GameCanvas.screenClip);
		if (mapObjects != null) {
			paintObjects(graphics);
			if (!mapObjects[activeObject].moving) {
				if (GameCanvas.path != null) {
					paintPath(graphics, GameCanvas.path,
							GameCanvas.screenClip);
				}
				if (!GameCanvas.paused) {
					paintCursor(graphics, GameCanvas.screenClip);
				}
			}
			if (!mapObjects[activeObject].isPlayer
					|| finishedObject != -1) {
				GameCanvas.drawAnchored(graphics, 17, 98, 40, 3,
						GameCanvas.currentClip, false);
			}
		}
		if (GameCanvas.sharedData != null) {
			GameCanvas.drawTextInRect(graphics, GameCanvas.sharedData[0],
					GameCanvas.layout, 3, GameCanvas.currentClip, 0);
		}
		// Stats text is drawn only on frames after needsRepaint was set, which nextTurn does; other
		// frames draw just the frame with the full clip.
		if (GameCanvas.needsRepaint) {
			GameCanvas.needsRepaint = false;
			GameCanvas.drawImage(graphics, 135, 0, 0, false,
					GameCanvas.currentClip);
			paintStats(graphics);
		} else {
			GameCanvas.drawImage(graphics, 135, 0, 0, false,
					GameCanvas.screenClip);
		}
		GameCanvas.drawSoftKeys(graphics, 27, 25);
	}

	/**
	 * Shows stats[7], the day number and gold in the first three item rectangles. For example, 504
	 * turns show as day 21.
	 */
	public static final void paintStats(Graphics graphics) {
		GameCanvas.drawTextInRect(
				graphics,
				GameCanvas.encodeText("" + (mana())),
				GameCanvas.layout, 0, GameCanvas.currentClip, 0);
		GameCanvas.drawTextInRect(graphics,
				GameCanvas.encodeText("" + (days / 24)),
				GameCanvas.layout, 1, GameCanvas.currentClip, 0);
		GameCanvas.drawTextInRect(graphics,
				GameCanvas.encodeText("" + gold),
				GameCanvas.layout, 2, GameCanvas.currentClip, 0);
	}

	// draws map objects and units merged in order of their vertical offset
	private static void paintObjects(Graphics graphics) {
		// Both arrays are walked like a merge, and the entry with the smaller pixelY is drawn first
		// (the map object on a tie). Each array must therefore already be ordered by pixelY for
		// back-to-front drawing.
		int centerX = mapObjects[activeObject].pixelX;
		int centerY = mapObjects[activeObject].pixelY;
		int centerColumn = centerX / GameCanvas.tileWidth;
		int centerRow = centerY / GameCanvas.tileHeight;
		int end = 0;
		int current = 0;
		while (end < decorations.length || current < mapObjects.length) {
			int index;
			if (end < decorations.length && current < mapObjects.length) {
				if (decorations[end].pixelY > mapObjects[current].pixelY) {
					index = 1;
				} else {
					index = 2;
				}
			} else if (end >= decorations.length) {
				index = 1;
			} else {
				index = 2;
			}
			Sprite unit = index == 1 ? mapObjects[current] : decorations[end];
			if (unit.spriteId != -1) {
				int localX = unit.tileX;
				int localY = unit.tileY;
				// Unselected entries are drawn only while the active unit moves. They must also
				// lie within two columns either side of it, from one row above to four rows below.
				// Selected entries are always drawn.
				if (((mapObjects[activeObject].moving && localX >= centerColumn - 2 && localX <= centerColumn + 2 && localY >= centerRow - 1 && localY <= centerRow + 4)) || unit.selected) {
					int drawX = unit.pixelX - GameCanvas.cameraX + GameCanvas.mapOffsetX;
					int drawY = unit.pixelY - GameCanvas.cameraY + GameCanvas.mapOffsetY;
					// Screen-space culling against the 128 by 116 view, with a two-tile margin.
					if (drawX > -(2 * GameCanvas.tileWidth) && drawX < 128 + (2 * GameCanvas.tileWidth) && drawY > -(2 * GameCanvas.tileHeight) && drawY < 116 + (2 * GameCanvas.tileHeight)) {
						if (unit.selected) {
							unit.paint(graphics, drawX, drawY, GameCanvas.screenClip);
						} else {
							// Unselected entries are clipped to a 64 by 80 pixel box around the
							// moving unit, from 64 above it to 16 below.
							int pX = centerX - GameCanvas.cameraX + GameCanvas.mapOffsetX;
							int pY = centerY - GameCanvas.cameraY + GameCanvas.mapOffsetY;
							unit.paint(
									graphics,
									drawX,
									drawY,
									GameCanvas.clipIntersection(
											new int[] { pX - 32, pY - 64,
													pX + 32, pY + 16 },
											GameCanvas.screenClip));
						}
					}
				}
			}
			if (index == 2) {
				end++;
			} else {
				current++;
			}
		}
	}

	/**
	 * path holds x, y byte pairs. Each point is drawn against the active unit's remaining budget
	 * (steps) and its level.
	 */
	private static void paintPath(Graphics graphics, byte[] path, int[] clip) {
		if (path == null || path.length == 0) {
			return;
		}
		for (int index = 0; index < path.length / 2; index++) {
			paintPathStep(graphics, path, index, mapObjects[activeObject].steps, mapObjects[activeObject].level, clip);
		}
	}

	/**
	 * Points within the first steps use frames 0-4, and later points use 5-9. The frame follows the
	 * direction to the next point: up adds 2, down 3, left 1, any other move 0. The last point
	 * uses base + 4. Points whose centre falls outside 0-128 by 0-116 are skipped.
	 */
	private static void paintPathStep(Graphics graphics, byte[] path, int index, int steps, int level, int[] clip) {
		int x = path[index * 2] * GameCanvas.tileWidth + GameCanvas.tileWidth / 2 - GameCanvas.cameraX + GameCanvas.mapOffsetX;
		int y = path[index * 2 + 1] * GameCanvas.tileHeight + GameCanvas.tileHeight / 2 - GameCanvas.cameraY + GameCanvas.mapOffsetY;
		if (x < 0 || y < 0 || x > 128 || y > 116) {
			return;
		}
		int frameBase = index < steps ? 0 : 5;
		if (path.length / 2 - 1 != index) {
			int frame = frameBase;
			byte sx = path[index * 2];
			byte sy = path[index * 2 + 1];
			byte dx = path[index * 2 + 2];
			byte dy = path[index * 2 + 3];
			if (dx == sx && dy < sy) {
				frame += 2;
			} else if (dx == sx && dy > sy) {
				frame += 3;
			} else if (dx < sx && dy == sy) {
				frame++;
			}
			GameCanvas.drawAnchored(graphics, frame, x, y, 3, clip, false);
		} else {
			// For a path of 7 points with steps 3 and level 4 the label is 1 + (7 - 3 + 4 - 1) / 4
			// = 2.
			GameCanvas.drawAnchored(graphics, frameBase + 4, x, y, 3, clip, false);
			// number of turns needed to reach the end of the path
			GameCanvas.drawText(graphics, GameCanvas.encodeText("" + (1 + (path.length / 2 - steps + level - 1) / level)), x + 10, y + 10, 0, clip, 0);
		}
	}

	/**
	 * The cursor frame comes from the flag of the tile under it: 4 or more gives 11, 3 gives 13,
	 * and anything else 10. Frame 10 is passed 20 where the others pass 3.
	 */
	private static void paintCursor(Graphics graphics, int[] clip) {
		int left = -GameCanvas.cameraX + GameCanvas.mapOffsetX + GameCanvas.cursorX
				* GameCanvas.tileWidth;
		int top = -GameCanvas.cameraY + GameCanvas.mapOffsetY + GameCanvas.cursorY
				* GameCanvas.tileHeight;
		int tile = GameCanvas.tileFlag(GameCanvas.tileAt(
				GameCanvas.mapBytes(), GameCanvas.cursorX, GameCanvas.cursorY));
		int cursorIndex = tile >= 4 ? 11 : tile == 3 ? 13 : 10;
		GameCanvas.drawAnchored(graphics, cursorIndex, left + GameCanvas.tileWidth / 2,
				top + GameCanvas.tileHeight / 2, cursorIndex == 10 ? 20 : 3, clip, false);
	}

	/**
	 * Makes one MapObject for each record whose field 2 equals map, in record order. The last
	 * isPlayer unit created gets control and becomes activeObject; if none is flagged,
	 * activeObject keeps its old value.
	 */
	private static void buildObjects(int map) {
		int count = 0;
		int[] indices = new int[100];
		for (int index = 0; index < objectCount(); index++) {
			if (objectMap(index) == map) {
				indices[count] = index;
				count++;
			}
		}
		mapObjects = new MapObject[count];
		for (int i = 0; i < count; i++) {
			mapObjects[i] = new MapObject(indices[i]);
			if (mapObjects[i].isPlayer) {
				mapObjects[i].selected = true;
				activeObject = i;
			}
		}
	}

	/**
	 * The map comes from record 0, and mapObjects is then sorted with GameCanvas.sortSprites.
	 */
	public static final void initObjects() {
		currentMap = (byte) objectMap(0);
		buildObjects(currentMap);
		GameCanvas.sortSprites(mapObjects);
	}

	/**
	 * Loads the map named index + ".tmp"; nothing is deleted here.
	 */
	public static final void loadMap(int index) {
		GameCanvas.loadMap(index + ".tmp");
	}

	/**
	 * Marks a redraw rectangle around tile (x, y) for paint. Left and top start one tile back,
	 * clamped at 0. The width reaches x + 2, clamped to the last column, and the height is y minus
	 * max(0, y - 2). For (5, 4) on a 20-column map this gives {4, 3, 3, 2}.
	 */
	public static void markRedrawAround(int x, int y) {
		redrawRect = new int[] { GameCanvas.max(0, x - 1),
				GameCanvas.max(0, y - 1),
				GameCanvas.min(x + 2, GameCanvas.mapCols() - 1)
						- GameCanvas.max(0, x - 1),
				y - GameCanvas.max(0, y - 2) };
	}

	/**
	 * stats layout: 0-3 hold the entry counts of the four slot lists, 4-6 base attack, defense and
	 * knowledge, and 7 the mana, capped by maxMana. 8 is the hero's level, 9-17 base stats,
	 * 18 a turn counter, and the slot lists start at 19. equipped holds six packed unit codes,
	 * with -1 for empty.
	 */
	public static short stats[], equipped[], cooldowns[], depotRecords[];
	/**
	 * pendingReward is a reward that updateFrame has yet to grant, with -1 for none. playerSteps keeps
	 * the active unit's move budget and is saved as a byte.
	 */
	public static short pendingReward = -1, playerSteps = -1;
	public static int gold = 0, experience = 0;
	private static short spells[];

	public static final int slotUsed(int slot) {
		return stats[slot];
	}

	/**
	 * Equipped codes add their bonus value at the matching position: 0 for attack, 1 for defense
	 * and 2 for knowledge.
	 */
	public static final int totalAttack() {
		return stats[4] + bonusFromItems(0);
	}

	public static final int totalDefense() {
		return stats[5] + bonusFromItems(1);
	}

	public static final int totalKnowledge() {
		return stats[6] + bonusFromItems(2);
	}

	public static final int mana() {
		return stats[7];
	}

	public static final int heroLevel() {
		if (stats == null) {
			return 0;
		}
		return stats[8];
	}

	public static final int playerLevel() {
		return objectLevel(0) + baseStat(1);
	}

	public static final int maxStackHealth() {
		return 999999999;
	}

	/**
	 * Ten per point of knowledge, plus position 3 of the equipment bonus. With stats[6] at 1 and
	 * nothing equipped it is 10.
	 */
	public static final int maxMana() {
		return totalKnowledge() * 10 + bonusFromItems(3);
	}

	/**
	 * Adds the gap to maxMana, so stats[7] ends exactly at the maximum.
	 */
	public static void restoreMana() {
		applyStats(0, 0, 0, maxMana() - mana(), 0);
	}

	/**
	 * Sums position slot of artifactBonuses over every non-empty equipped code; slot must be 0 to 4.
	 */
	public static final int bonusFromItems(int slot) {
		int bonus = 0;
		for (int i = 0; i < equipped.length; i++) {
			if (equipped[i] != -1) {
				bonus += artifactBonuses(equipped[i])[slot];
			}
		}
		return bonus;
	}

	/**
	 * The fourth argument is added to stats[7] and capped at maxMana, but only when it is
	 * nonzero. The fifth goes into stats[8] uncapped.
	 */
	public static final void applyStats(int attack, int defense, int knowledge, int mana, int level) {
		stats[4] += attack;
		stats[5] += defense;
		stats[6] += knowledge;
		if (mana != 0) {
			stats[7] += mana;
			stats[7] = (short) GameCanvas.min(stats[7], maxMana());
		}
		stats[8] += level;
	}

	/**
	 * Base stats are stored from index 9, and the cast keeps only the low byte.
	 */
	public static final byte baseStat(int entityType) {
		return (byte) stats[9 + entityType];
	}

	public static short getTurnCounter() {
		return stats[18];
	}

	public static void setTurnCounter(int index) {
		stats[18] = (short) index;
	}

	/**
	 * Lists every positive base stat from 0 to 8 as an (index, value) byte pair, or returns null
	 * when none is positive. With base stat 0 at 2 and stat 4 at 1 the result is {0, 2, 4, 1}.
	 */
	public static final byte[] encodeStats() {
		byte[] data = new byte[18];
		int count = 0;
		for (int index = 0; index < 9; index++) {
			if (baseStat(index) > 0) {
				data[count * 2] = (byte) index;
				data[count * 2 + 1] = baseStat(index);
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		return GameCanvas.truncate(data, count * 2);
	}

	public static final void incrementStat(int index) {
		stats[9 + index]++;
	}

	// slot lists start at index 19 of stats, each entry is an (id, value) pair
	private static final int slotOffset(int slot) {
		// A slot's list begins after the lists before it, each taking twice its count. With the
		// newGame stats slot 0 has three entries, so slot 0 starts at 19 and slot 1 at 25.
		int offset = 19;
		for (int index = 0; index < slot; index++) {
			offset += slotUsed(index) * 2;
		}
		return offset;
	}

	public static final int getSlotId(int slot, int index) {
		return stats[slotOffset(slot) + index * 2];
	}

	/**
	 * The value is the second short of the pair, at slotOffset(slot) + index × 2 + 1.
	 */
	public static final int getSlotValue(int slot, int index) {
		return stats[slotOffset(slot) + index * 2 + 1];
	}

	/**
	 * Looks the entry up by id and returns -1 when it is absent.
	 */
	public static final int countOf(int slot, int index) {
		int i;
		return (i = indexOfSlot(slot, index)) == -1 ? -1 : getSlotValue(slot, i);
	}

	public static final void setSlotValue(int slot, int index, int value) {
		stats[index * 2 + slotOffset(slot) + 1] = (short) value;
	}

	/**
	 * Adds an amount of id index to a slot list. A nonzero cost first caps
	 * the amount at what Army.gold / cost pays for; gold itself is not deducted. An existing
	 * entry with the same id takes the whole amount; otherwise addToSlot appends new entries.
	 * Returns the amount added.
	 */
	public static final int addItem(int slot, int index, int amount,
			int cost) {
		if (cost != 0) {
			amount = GameCanvas.min(amount, Army.gold / cost);
		}
		int total = 0;
		for (int i = 0; i < slotUsed(slot); i++) {
			if (getSlotId(slot, i) == index) {
				setSlotValue(slot, i, getSlotValue(slot, i) + amount);
				total += amount;
				amount = 0;
			}
			if (amount <= 0) {
				break;
			}
		}
		if (amount > 0) {
			total += addToSlot(slot, index, amount, cost);
		}
		return total;
	}

	/**
	 * Appends (index, amount) pairs at the end of the slot's list, which shifts the later lists
	 * along. Slot 0 holds at most 6 entries, each taking at most maxStackHealth() /
	 * BattleMap.unitHitPoints(index). With a cap of 1000, an amount of 2500 becomes 1000, 1000 and
	 * 500. Whatever does not fit is neither added nor counted.
	 */
	public static final int addToSlot(int slot, int index, int amount,
			int cost) {
		if (cost != 0) {
			amount = GameCanvas.min(amount, Army.gold / cost);
		}
		int total = 0;
		while (amount > 0
				&& (slot != 0 || stats[slot] < 6)) {
			int val = amount;
			if (slot == 0) {
				val = GameCanvas.min(maxStackHealth()
						/ BattleMap.unitHitPoints(index), amount);
			}
			stats = GameCanvas.splice(stats,
					new short[] { (short) index, (short) val },
					slotOffset(slot) + slotUsed(slot) * 2, 0, 1);
			// The count must rise after each splice, because the next pair's position is computed
			// from it.
			stats[slot]++;
			amount -= val;
			total += val;
		}
		return total;
	}

	/**
	 * Cuts the (id, value) pair at position index out of the slot and lowers its count. For slot
	 * 1, the first equipped code equal to the removed id is also cleared.
	 */
	public static final void removeSlot(int slot, int index) {
		short t = stats[slotOffset(slot) + index * 2];
		stats = GameCanvas.splice(stats, new short[0],
				slotOffset(slot) + index * 2, 1, 2);
		stats[slot]--;
		if (slot == 1) {
			for (int i = 0; i < equipped.length; i++) {
				if (equipped[i] == t) {
					equipped[i] = -1;
					break;
				}
			}
		}
	}

	private static int indexOfSlot(int slot, int index) {
		for (int i = 0; i < slotUsed(slot); i++) {
			if (getSlotId(slot, i) == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes only the first entry with that id.
	 */
	public static final void removeItem(int slot, int index) {
		for (int i = 0; i < slotUsed(slot); i++) {
			if (getSlotId(slot, i) == index) {
				removeSlot(slot, i);
				break;
			}
		}
	}

	public static final int defaultSlot() {
		return 0;
	}

	/**
	 * One byte per tile in row-major order (x + y × width): 0 where the tile flag is 4 or more,
	 * else 100. On screen -4 the tiles of all units are also set to 0.
	 */
	public static byte[] buildMoveMask(byte[] mapData) {
		int mapWidth = GameCanvas.mapCols();
		byte[] mask = new byte[mapWidth
				* GameCanvas.mapRows()];
		for (int index = 0; index < mask.length; index++) {
			mask[index] = (byte) ((GameCanvas.tileFlag(GameCanvas.tileAt(
					mapData, index)) >= 4 ? 0 : 100));
		}
		if (GameCanvas.currentState == -4) {
			for (int index = 0; index < mapObjects.length; index++) {
				mask[mapObjects[index].tileX + mapObjects[index].tileY
						* mapWidth] = 0;
			}
		}
		return mask;
	}

	/**
	 * Returns the first non-null, visible unit whose tileX equals x and whose tileY equals y, or -1.
	 */
	public static final int unitAt(Sprite[] sprites, int x, int y) {
		for (int index = 0; index < sprites.length; index++) {
			if (sprites[index] != null && sprites[index].visible && sprites[index].tileX == x && sprites[index].tileY == y) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Reads the definition resource in a fixed order: units, then the unit and item tables, then
	 * the spells table. Errors are swallowed, so later tables may be left unread.
	 */
	public static void loadDefData() {
		try {
			DataInputStream stream = GameCanvas.openResource("defData.sav");
			BattleMap.loadUnitTypes(stream);
			readRecords(stream);
			readSpells(stream);
			stream.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Resets all progress and rewrites the object records. Record 0 gets fields 0-2 set to 8, 5 and 4,
	 * the calls passing -125 negate field 2, and most calls set field 5.
	 */
	public static final void newGame() {
		Army.loadObjectRecords();
		// Slot 0 starts with three pairs at 19-24: (0, 15), (6, 15) and (3, 15); slots 1-3 are
		// empty. Attack, defense and knowledge start at 1.
		Army.stats = new short[] { 3, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 6, 15, 3, 15 };
		Army.equipped = new short[] { -1, -1, -1, -1, -1, -1 };
		BattleMap.loadEvents();
		BattleMap.questFlags = new byte[30];
		BattleMap.questFlags[0] = 1;
		Army.cooldowns = new short[20];
		Army.depotRecords = null;
		Army.gold = 25000;
		Army.experience = 0;
		Army.placeObject(0, 8, 5, 4, -1);
		Army.placeObject(35, -1, -1, -1, 14);
		Army.placeObject(36, -1, -1, -1, 15);
		Army.placeObject(37, -1, -1, -1, 16);
		Army.placeObject(38, -1, -1, -1, 17);
		Army.placeObject(39, -1, -1, -1, 11);
		Army.placeObject(40, -1, -1, -1, 12);
		Army.placeObject(41, -1, -1, -1, 13);
		Army.placeObject(48, -1, -1, -1, 453);
		Army.placeObject(3, -1, -1, -1, 18);
		Army.placeObject(43, -1, -1, -1, 27);
		Army.placeObject(22, -1, -1, -1, 58);
		Army.placeObject(12, -1, -1, -125, 73);
		Army.placeObject(45, -1, -1, -125, 91);
		Army.placeObject(31, -1, -1, -125, 104);
		Army.placeObject(24, -1, -1, -125, 122);
		Army.placeObject(30, -1, -1, -125, 84);
		Army.placeObject(18, -1, -1, -125, 118);
		Army.placeObject(1, -1, -1, -1, 137);
		Army.placeObject(16, -1, -1, -1, 162);
		Army.placeObject(33, -1, -1, -1, 183);
		Army.placeObject(23, -1, -1, -125, 197);
		Army.placeObject(46, -1, -1, -1, 205);
		Army.placeObject(44, -1, -1, -125, 213);
		Army.placeObject(19, -1, -1, -1, 226);
		Army.placeObject(15, -1, -1, -1, 240);
		Army.placeObject(5, -1, -1, -125, 248);
		Army.placeObject(20, -1, -1, -125, 248);
		Army.placeObject(28, -1, -1, -125, 248);
		Army.placeObject(47, -1, -1, -1, 255);
		Army.placeObject(17, -1, -1, -125, 261);
		Army.placeObject(32, -1, -1, -125, 268);
		Army.placeObject(25, -1, -1, -125, 275);
		Army.placeObject(10, -1, -1, -1, 282);
		Army.placeObject(26, -1, -1, -125, 289);
		Army.placeObject(9, -1, -1, -1, 295);
		Army.placeObject(8, -1, -1, -125, 301);
		Army.placeObject(6, -1, -1, -1, 312);
		Army.placeObject(29, -1, -1, -125, 319);
		Army.placeObject(7, -1, -1, -1, 325);
		Army.placeObject(4, -1, -1, -1, 334);
		Army.placeObject(14, -1, -1, -1, 345);
		Army.placeObject(42, -1, -1, -1, 355);
		Army.placeObject(34, -1, -1, -125, 364);
		Army.placeObject(2, -1, -1, -1, 373);
		Army.placeObject(11, -1, -1, -125, 383);
		Army.placeObject(27, -1, -1, -1, 392);
		Army.placeObject(21, -1, -1, -1, 403);
		Army.placeObject(13, -1, -1, -1, 415);
		GameCanvas.currentMapName = null;
		Army.mapObjects = null;
		BattleMap.questFlags[0] = 1;
		Army.pendingReward = -1;
		// Depth 1 gives 24 × 21 = 504 turns.
		Army.days = 24
				* (Army.depth == 0 ? 30 : Army.depth == 1 ? 21 : 18);
		BattleMap.pendingEvent = 10;
	}

	/**
	 * Drops the per-game state, but objectRecords, days and depth keep their values.
	 */
	public static final void resetGame() {
		Army.gameRunning = false;
		Army.stats = null;
		Army.equipped = null;
		Army.cooldowns = null;
		Army.gold = 0;
		Army.experience = 0;
		Army.mapObjects = null;
		Army.decorations = null;
		Army.pendingReward = -1;
		GameCanvas.currentMapName = null;
		GameCanvas.path = null;
		BattleMap.questFlags = null;
		BattleMap.sequenceLength = 0;
		BattleMap.sequenceIndex = 0;
		BattleMap.sequenceStart = 0;
		BattleMap.pendingEvent = 10;
	}

	/**
	 * Negates field 2 of the record so that rebuilding the map leaves it out, then removes the
	 * first unit whose objectId equals index. With index -1 only the removal search runs.
	 */
	public static final void removeObjectById(int index) {
		if (index != -1) {
			Army.placeObject(index, -1, -1, -125, -1);
		}
		for (int count = 0; count < mapObjects.length; count++) {
			if (mapObjects[count].objectId == index) {
				Army.removeObject(mapObjects[count]);
				break;
			}
		}
	}

	/**
	 * If the removed unit had control, finishedObject takes the active unit's objectId, so the next
	 * nextTurn advances from there. After removal activeObject points at the first unit that still
	 * holds control.
	 */
	public static final void removeObject(MapObject unit) {
		for (int index = 0; index < mapObjects.length; index++) {
			if (mapObjects[index] == unit) {
				if (mapObjects[index].selected) {
					Army.finishedObject = Army.mapObjects[Army.activeObject].objectId;
				}
				MapObject[] gameObjects = new MapObject[mapObjects.length - 1];
				System.arraycopy(mapObjects, 0, gameObjects, 0,
						index);
				if (index + 1 < mapObjects.length) {
					System.arraycopy(mapObjects, index + 1,
							gameObjects, index,
							mapObjects.length - index - 1);
				}
				mapObjects = new MapObject[gameObjects.length];
				System.arraycopy(gameObjects, 0, mapObjects, 0,
						gameObjects.length);
				break;
			}
		}
		for (int count = 0; count < mapObjects.length; count++) {
			if (mapObjects[count].selected) {
				Army.activeObject = count;
				break;
			}
		}
	}

	/**
	 * Writes days, depth, gold and experience, then stats, equipped, objectRecords, cooldowns, depot
	 * records and flags, each after its length, and finally playerSteps. loadState reads exactly this
	 * order. Index -1 adds a new GRS record; otherwise index is passed to updateRecord. Any error
	 * returns false.
	 */
	public static final boolean saveState(int index) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			out.writeInt(Army.days);
			out.writeByte(Army.depth);
			out.writeInt(Army.gold);
			out.writeInt(Army.experience);
			out.writeByte(Army.stats.length);
			for (int i = 0; i < Army.stats.length; i++) {
				out.writeShort(Army.stats[i]);
			}
			out.writeByte(Army.equipped.length);
			for (int i = 0; i < Army.equipped.length; i++) {
				out.writeShort(Army.equipped[i]);
			}
			out.writeShort(Army.objectRecords.length);
			for (int i = 0; i < Army.objectRecords.length; i++) {
				out.writeShort(Army.objectRecords[i]);
			}
			out.writeByte(Army.cooldowns.length);
			for (int i = 0; i < Army.cooldowns.length; i++) {
				out.writeShort(Army.cooldowns[i]);
			}
			// A null list is written with length 0.
			if (Army.depotRecords == null) {
				out.writeShort(0);
			} else {
				out.writeShort(Army.depotRecords.length);
				for (int i = 0; i < Army.depotRecords.length;
					 i++) {
					out.writeShort(Army.depotRecords[i]);
				}
			}
			out.writeByte(BattleMap.questFlags.length);
			out.write(BattleMap.questFlags);
			out.writeByte(Army.playerSteps);
			if (index == -1) {
				return GameCanvas.saveRecord(byteStream, "GRS");
			}
			return GameCanvas.updateRecord(byteStream, "GRS", index);
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Reads record index + 1 of GRS, since record ids start at 1. With isLoad set, only days and
	 * depth are read. Otherwise the definition tables and script are reloaded first, the full
	 * state follows, and the script position is reset. Errors are swallowed, and fields read so
	 * far stay in place.
	 */
	public static final void loadState(int index, boolean isLoad) {
		if (GameCanvas.recordStoreExists("GRS") && !isLoad) {
			loadDefData();
			BattleMap.loadEvents();
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("GRS",
					false);
			DataInputStream in = new DataInputStream(new
					ByteArrayInputStream(recordStore.getRecord(index + 1)));
			Army.days = in.readInt();
			Army.depth = in.readByte();
			if (isLoad) {
				recordStore.closeRecordStore();
				return;
			}
			Army.gold = in.readInt();
			Army.experience = in.readInt();
			Army.stats = GameCanvas.readShorts(in,
					in.readByte());
			Army.equipped = GameCanvas.readShorts(in,
					in.readByte());
			Army.objectRecords = GameCanvas.readShorts(in,
					in.readShort());
			Army.cooldowns = GameCanvas.readShorts(in,
					in.readByte());
			Army.depotRecords = GameCanvas.readShorts(in,
					in.readShort());
			BattleMap.questFlags = GameCanvas.readBytes(in,
					in.readByte());
			Army.playerSteps = in.readByte();
			in.close();
			recordStore.closeRecordStore();
			BattleMap.sequenceIndex = 0;
			BattleMap.sequenceLength = 0;
			BattleMap.sequenceStart = 0;
		} catch (Exception exception) {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
