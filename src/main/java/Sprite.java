/*
 * Base class for drawn map and battle pieces: it holds tile and pixel position, path progress,
 * sprite id, facing and state flags. The three-argument constructor unpacks a sprite index whose
 * low 13 bits are the id, where a value of 2 in the higher bits marks flying, and seeds the
 * animation timer from GameCanvas.random(5). paint mirrors a left-facing sprite by shifting x by
 * 16 pixels.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public static final int TYPE_MASK = 0x1FFF;

	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int pathIndex;
	public int steps;
	public int spriteId;
	public int timer;
	public boolean isFlying;
	public boolean isPlayer;
	public boolean facingLeft;
	public boolean selected;
	public boolean visible;
	public boolean moving;

	public Sprite() {
		moving = false;
		selected = false;
		isPlayer = false;
		timer = 0;
	}

	public Sprite(int x, int y, int spriteIndex) {
		tileX = x;
		tileY = y;
		spriteId = spriteIndex & TYPE_MASK;
		isFlying = (spriteIndex >> 13) == 2;
		pixelX = tileX * 16;
		pixelY = tileY * 16;
		timer = GameCanvas.random(5);
		visible = true;
	}

	public void paint(Graphics g, int x, int y, int[] clip) {
		x += facingLeft ? 16 : 0;
		if (spriteId == 309) {
			GameCanvas.drawAnchored(g, spriteId, x, y, 20, clip, facingLeft);
		} else {
			GameCanvas.drawImage(g, spriteId, x, y, facingLeft, clip);
		}
	}
}
