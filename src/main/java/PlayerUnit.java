/*
 * Base map sprite holding tile and pixel positions, an animation frame and a facing flag. The
 * three-argument constructor keeps the low 13 bits of the frame word as the frame. It marks the
 * sprite ranged when the higher bits equal 2, and places it 16 pixels per tile. draw mirrors the
 * image and shifts it 16 pixels when facing left.
 */
import javax.microedition.lcdui.Graphics;

// базовый класс юнита
public class PlayerUnit
{
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;	// позиция в точках
	public int moveSpeed;
	public int frame;			// текущий показываемый кадр анимации
	public int delay = 0;
	public boolean ranged;		// имеет дальнюю атаку / нет
	public boolean friendly = false;
	public boolean facingLeft = false;
	public boolean selected = false;
	public boolean visible = false;
	public boolean moving = false;
	public int pathIndex = 0;
	

	public PlayerUnit()
	{
	}

	public PlayerUnit(int tileX, int tileY, int frame)
	{
		this.tileX = tileX;
		this.tileY = tileY;
		this.frame = frame & 0x1FFF;
		ranged = (frame >> 13) == 2;
		pixelX = this.tileX * 16; 
		pixelY = this.tileY * 16;
		delay = GameCanvas.random(5);
		visible = true;
	}
	
	
	public void draw(Graphics g, int ox, int oy, int[] clip)
	{
		ox = (facingLeft ? 16 : 0) + ox;
		GameCanvas.drawImage(g, frame, ox, oy, facingLeft, clip);
	}
}
