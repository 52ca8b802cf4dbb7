/*
 * A marker that rises from y 0. reset puts it back, rise moves it up by speed until y passes -15,
 * and draw paints FruitSquash.popupImage five pixels above y at the caller's x.
 */
import javax.microedition.lcdui.Graphics;

public final class Popup
{
	public int y = 0;

	public final void reset()
	{
		y = 0;
	}

	public final boolean rise( int speed)
	{
		// With speed 4, y goes 0, -4, -8, -12, -16, and then rise returns false.
		if( this.y > -15) 
		{
			y -= speed;
			return true;
		}
		return false;
	}

	public final void draw( int x, Graphics g)
	{
		g.drawImage(FruitSquash.popupImage, x, y - 5, Graphics.TOP | Graphics.LEFT );
	}
}
