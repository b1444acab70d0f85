/*
 * Paints its image when one is set; otherwise fills the element's box with black, crosses it with
 * two red diagonals and draws "Ads" centered near the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AdBanner 
	extends ImageElement 
{
	public void paint(Graphics graphics, int xOffset, int yOffset) 
	{
		if (image != null) 
		{
			super.paint(graphics, xOffset, yOffset);
		} 
		else 
		{
			final int x = xOffset + left, y = yOffset + top;
			graphics.setColor(0x000000);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(0xff0000);
			graphics.drawLine(x, y, x + width, y + height);
			graphics.drawLine(x + width, y, x, y + height);
			graphics.drawString("Ads", x + width / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
