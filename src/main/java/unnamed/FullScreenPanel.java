/*
 * A focus group, hidden when created, whose width and height attributes center it on the screen.
 * The attribute "mode" with value "full" makes it fill the screen width and the grid height. The
 * position it derives is passed on to the superclass as x and y, and any other attribute goes
 * straight to the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FullScreenPanel 
	extends FocusGroup
{
	public boolean fullScreen;
	
	public FullScreenPanel() 
	{
		visible = false;
		fullScreen = false;
	}
	
	public void paint(Graphics graphics, int xOffset, int yOffset) 
	{
		super.paint(graphics, xOffset, yOffset);
	}
	
	public boolean applyAttribute(final String name, final Object value)
	{
		if (name == null)
			return false;
		
		if (name.equals("width")) 
		{
			// Centers horizontally by taking half the spare width; for example, a 200-pixel width
			// on a 240-pixel screen gives left 20. The width itself is then handed to the
			// superclass by the final call.
			this.left = (DashboardCanvas.screenWidth - toInt(toInteger(resolvePercent(value, DashboardCanvas.screenWidth)))) >> 1;
			super.applyAttribute("x", new Integer(left));
		} 
		else if (name.equals("height")) 
		{
			// The height is resolved against screenHeight but centered within gridHeight.
			this.top = (DashboardCanvas.gridHeight - toInt(toInteger(resolvePercent(value, DashboardCanvas.screenHeight)))) >> 1;
			super.applyAttribute("y", new Integer(top));
		}
		else if (name.equals("mode") && value.equals("full")) 
		{
			fullScreen = true;
			
			left = 0;
			width = DashboardCanvas.screenWidth;
			super.applyAttribute("x", new Integer(left));
			super.applyAttribute("width", new Integer(width));
			
			top = 0;
			height = DashboardCanvas.gridHeight;
			super.applyAttribute("y", new Integer(top));
			super.applyAttribute("height", new Integer(height));
			
			// Returns here, so "mode" itself is not passed to the superclass.
			return true;
		}
		
		return super.applyAttribute(name, value);
	}
}
