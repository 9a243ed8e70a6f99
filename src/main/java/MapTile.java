/*
 * A map tile that decodes a packed value into a sprite index and tile kind, derives its pixel
 * position from grid coordinates and draws itself through GameCanvas, optionally mirrored. Only
 * the packed constructor sets ready to true.
 */
import javax.microedition.lcdui.Graphics;

public class MapTile {
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int spareInt;
    public boolean hasFrame;
    public int spriteIndex;
    public int frameIndex;
    public int spareCounter;
    public boolean spareFlagF;
    public boolean facingLeft;
    public boolean spareFlagH;
    public boolean ready;
    public boolean spareFlagJ;

    /**
     * Leaves ready false and position and sprite at their zero defaults.
     */
    public MapTile() {
        this.frameIndex = 0;
        this.spareFlagF = false;
        this.facingLeft = false;
        this.spareFlagH = false;
        this.ready = false;
        this.spareFlagJ = false;
        this.spareCounter = 0;
    }

    public MapTile(int tileX, int tileY, int packed) {
        this.frameIndex = 0;
        this.spareFlagF = false;
        this.facingLeft = false;
        this.spareFlagH = false;
        this.ready = false;
        this.spareFlagJ = false;
        this.spareCounter = 0;
        this.tileX = tileX;
        this.tileY = tileY;
        // low 13 bits hold the sprite index, the bits above select the tile kind
        this.spriteIndex = packed & 8191;
        // Only a kind of exactly 2 gets a frame: packed 16389 gives sprite 5 with hasFrame true,
        // while 8197 gives sprite 5 without one.
        this.hasFrame = (packed >> 13) == 2;
        // Tiles are 16 px square, so tile (3, 2) sits at pixel (48, 32).
        this.pixelX = this.tileX * 16;
        this.pixelY = this.tileY * 16;
        this.frameIndex = GameCanvas.random(5);
        this.ready = true;
    }

    /**
     * The frame-taking overload is used only for framed tiles.
     */
    public void draw(Graphics graphics, int originX, int originY, int[] clip) {
        // A mirrored tile is drawn one tile width (16 px) right of originX.
        int shiftedX = (this.facingLeft ? 16 : 0) + originX;
        if (this.hasFrame) {
            GameCanvas.drawImage(graphics, this.spriteIndex, shiftedX, originY, this.frameIndex, this.facingLeft, clip);
        } else {
            GameCanvas.drawImage(graphics, this.spriteIndex, shiftedX, originY, this.facingLeft, clip);
        }
    }
}
