import javax.microedition.lcdui.Graphics;

// A single tile entry of the level grid
public class Tile {
    public int tileX;          // Grid X coordinate
    public int tileY;          // Grid Y coordinate
    public int tileId;         // Decoded tile identifier
    public int frame = 0;      // Animation frame index
    public boolean special;    // True for animated variants
    public boolean solid = false;
    public boolean facingLeft = false; // Mirrored, and drawn 16 pixels right to stay in its cell
    public boolean blocked = false;
    public int pixelX;         // Pixel X coordinate cache
    public int pixelY;         // Pixel Y coordinate cache
    public boolean ready = false; // True once geometry fields are populated
    public int slotIndex;
    public boolean visible = false;
    public int spare = 0;

    public Tile(int gx, int gy, int value) {
        tileX = gx;
        tileY = gy;
        // Low 13 bits hold the tile id, the bits above select the variant
        tileId = value & 0x1fff;
        // Only a variant of exactly 2 counts as special; any higher bit, or a negative value under
        // the sign-extending shift, fails.
        special = (value >> 13 == 2);
        // Tiles are 16 pixels square, so grid column 3 caches pixel X 48.
        pixelX = tileX * 16;
        pixelY = tileY * 16;
        this.frame = GameCanvas.random(5);
        ready = true;
    }

    public void draw(Graphics graphics, int x, int y, int[] clip) {
        // Shift the draw position by 16 pixels when mirrored
        final int drawX = x + (facingLeft ? 16 : 0);
        if (special) {
            GameCanvas.drawImage(graphics, tileId, drawX, y, frame, facingLeft, clip);
        } else {
            GameCanvas.drawImage(graphics, tileId, drawX, y, facingLeft, clip);
        }
    }

    /**
     * Leaves ready false and every coordinate zero until set by hand.
     */
    public Tile() {
    }
}
