/*
 * One spark of a particle effect. spawn gives it a position, a small random velocity and a
 * lifetime. Each advance then moves it, pulls it downward and shortens its life, while draw paints
 * a rounded square that shrinks as life runs out.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Particle
{
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	public int life = 0;
	public int color;
	public static Random random;
	
	public Particle()
	{
		random = new Random();
	}
	
	public final void spawn(int particleX, int particleY, int particleColor)
	{
		this.x = particleX;
		this.y = particleY;
		// (0..15) % 5 gives 0..4, so each velocity component is -2..2.
		this.velocityX = (random.nextInt() & 0x0F) % 5 - 2;
		this.velocityY = (random.nextInt() & 0x0F) % 5 - 2;
		// nextInt can be negative, so the remainder is -4..4 and life starts at 1..9.
		this.life = (random.nextInt() % 5) + 5;
		this.color = particleColor;
	}
	
	public final void draw( Graphics g)
	{
		int size;
		
		if( life > 0)
		{
			size = 3 + life;
			g.setColor(color);
			g.fillRoundRect(x, y, size, size, 3, 3);
			
		}
	}
	
	public final boolean advance()
	{
		if (life > 0) 
		{	
			x += velocityX;
			y += velocityY;
			// Adding one each step pulls the particle down the screen.
			velocityY++;
			life--;
			return true;
		}
		return false;
	}

}
