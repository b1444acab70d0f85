/*
 * Draws a filled triangle, outlined when borderColor is not -1. Its vertices come from a
 * comma-separated "poly" list, placed around a center (cx, cy) and rotated by a whole-degree
 * angle. Rotation uses sine and cosine tables in 16.16 fixed point. The tables are built once with
 * DecimalNumber on the first construction and shared by every instance. paint reads the polygon,
 * so "poly" must be applied before the element is painted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RotatedTriangle 
	extends UiElement 
{
	public int cx, cy;
	public int angle;
	public int[] polygon;
	
	public static int[] cosTable = null;
	public static int[] sinTable;
	
	public RotatedTriangle() 
	{
		cx = 0;
		cy = 0;
		angle = 0;
		
		polygon = null;
		
		// Build trigonometric tables the first time the element is created
		if (cosTable == null) 
		{
			cosTable = new int[360];
			sinTable = new int[360];
			
			// Only 0 to 90 degrees are computed; the rest follows by symmetry: sin(180-i) =
			// sin(i), sin(180+i) = -sin(i) and sin(360-i) = -sin(i), with the modulo mapping 360
			// back to index 0.
			for (int i = 0; i <= 90; i++) 
			{
				DecimalNumber x = DecimalNumber.toRadians(new DecimalNumber(i));
				
				// Pre-compute the fixed-point 16.16 SIN table
				sinTable[i] = (int)(DecimalNumber.sin(x).multiplyBy(65536L).toLong());
				sinTable[180 - i] = sinTable[i];
				sinTable[i + 180] = -sinTable[i];
				sinTable[(360 - i) % 360] = -sinTable[i];
			}
			
			for (int i = 0; i < 360; i++) 
			{
				// cos(i) = sin(i + 90), wrapped into the 360-entry table.
				cosTable[i] = sinTable[(i + 90) % 360];
			}
		}
	}
	
	public boolean applyAttribute(final String name, final Object value) 
	{
		if (name.equals("cx")) 
		{
			cx = toInt(value);
		} 
		else if (name.equals("cy")) 
		{
			cy = toInt(value);
		} 
		else if (name.equals("angle")) 
		{
			angle = toInt(value);
		} 
		else if (name.equals("poly")) 
		{
			// First, parse the polygon string into coordinates
			Vector vector = UiHelper.split((String)value, ",");
			
			polygon = new int[vector.size()];
			
			int index = 0;
			for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) 
			{
				String s = (String)enumeration.nextElement();
				
				polygon[index] = Integer.parseInt(s);
				
				index++;
			}
		} 
		
		return super.applyAttribute(name, value);
	}
	
	public void paint(Graphics graphics, int xOffset, int yOffset) 
	{
		int[] points = new int[polygon.length];
		
		// Brings the angle into 0..359 for table indexing; for example, -30 becomes 330.
		angle = angle % 360;
		if (angle < 0)
			angle = 360 + angle;
		
		for (int i = 0; i < polygon.length; i += 2) 
		{
			// At angle 0 a vertex (x, y) lands at (cx + x, cy - y), so polygon y grows upward.
			// Each product is shifted right by 16 to drop the fixed-point fraction.
			final int x = polygon[i];
			final int y = polygon[i + 1];
			
			// Apply rotation to the polygon
			points[i] = xOffset + cx + 
				(((cosTable[angle]) * x) >> 16) - (((sinTable[angle]) * y) >> 16);
			
			points[i + 1] = yOffset + cy - 
				(((sinTable[angle]) * x) >> 16) - (((cosTable[angle]) * y) >> 16);
		}
		
		// Draw the triangle
		graphics.setColor(color);
		// Only the first three vertex pairs are drawn, although every pair in poly is rotated.
		graphics.fillTriangle(points[0], points[1], points[2], points[3], points[4], points[5]);
		if (borderColor != -1) 
		{
			graphics.setColor(borderColor);
			graphics.drawLine(points[0], points[1], points[2], points[3]);
			graphics.drawLine(points[4], points[5], points[2], points[3]);
			graphics.drawLine(points[0], points[1], points[4], points[5]);
		}
	}
}
