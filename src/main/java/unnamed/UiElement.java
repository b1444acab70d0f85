/*
 * Base of all drawn elements: position, size, colours, flags, and a table of other named
 * attributes. applyAttribute turns known names into fields and stores the rest. readAttribute
 * reverses this, giving numbers as Integer and flags as "true"/"false". put, get and lookup route
 * through these two, so scripts and style classes use the same path. paint fills the background
 * and draws the selection highlight using colours from the creating context and its app.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class UiElement implements KeyValueStore
{
	// frequently accessed
	public int left=0;
	public int top=0;
	public int width=10;
	public int height=10;
	public int color=0;	
	/**
	 * A value of -1 means no background or border is drawn.
	 */
	public int bgColor=-1;	
	public int borderColor=-1;
	
	public String name=null;
	
	public boolean enabled=true;
	public boolean visible=true;
	public boolean selected=false;
	public boolean selectable=false;
	
	public Hashtable attributes = new Hashtable();
	
	public FocusGroup parent;
	public Widget context;  // creating context
		
	// paint this element (or descendant(s))
	public void paint(javax.microedition.lcdui.Graphics g, int xOffset, int yOffset)
	{
		// background
		if (parent != null)
		{
			// Elements without a parent get no background fill.
			if (bgColor != -1)
			{
				g.setColor(bgColor);			
				g.fillRect(xOffset+left, yOffset+top, width, height);
			}
		}

		// selection
		if (selected && selectable && parent != null && parent.focusIndex >= 0)
		{ 
			if (context.hilightBgColor != -1)
			{ 
				g.setColor(context.hilightBgColor);
				int radius=1;
				// A full-height band widened by one pixel each side, plus one-pixel strips above
				// and below, leaving the corners unfilled.
				g.fillRect(xOffset+left - radius, yOffset+top, width+2*radius, height);
				g.fillRect(xOffset+left, yOffset+top - radius, width, radius);
				g.fillRect(xOffset+left, yOffset+top + height, width, radius);
			}
			else 
			{ 
				// An elementHighlightColor of -1 falls back to hilightColor.
				g.setColor((context.app.elementHighlightColor != -1 ? context.app.elementHighlightColor : context.hilightColor));
				// outer offset from text
				g.drawRect(xOffset+left-1, yOffset+top-1, width+1, height+1);
				// inner offset from text	
				g.drawRect(xOffset+left-2, yOffset+top-2, width+3, height+3);
			}
		}
	}
	
	
	public Enumeration keys()
	{ return attributes.keys(); }

	public void put(String key, Object newValue)
	{ applyAttribute(key, newValue); }
	
	public Object get(String key)
	{ return readAttribute(key); }

	
	// get or set an attribute by name
	public Object lookup(String function, Vector path)
	{
		Object result=null;
		// Any other function name does nothing and returns null; setAttrValue also returns null.
		if (function.equals("getAttrValue"))
		{ result = readAttribute((String)path.elementAt(0)); }
		else if (function.equals("setAttrValue"))
		{ applyAttribute((String)path.elementAt(0), path.elementAt(1)); }
		return result;
	}	
	
	public void repaint()
	{ context.app.repaint(); }
	
	public void requestRepaint()
	{ context.app.repaint(); }
	
	public String toString()
	{
		String res = "Element: "+name+" x:"+left+" y:"+top+" width:"+width+" height:"+height;
		
		Enumeration e;
		for (e = attributes.keys(); e.hasMoreElements();)
		{
			String attr = (String)e.nextElement();
			res += " "+attr+":"+attributes.get(attr);
		}
		
		return res;
	}
	
	/**
	 * Strings ending in "%" become that share of scaleTo, rounded down: "50%" with 240 gives
	 * "120". Other values pass through unchanged.
	 */
	public Object resolvePercent(Object value, int scaleTo)
	{
		if (value instanceof String)
		{
			String sVal = (String)value;
			if (sVal.endsWith("%"))
			{ value = Integer.toString( (toInt(sVal.substring(0, sVal.length()-1)) * scaleTo)/100 ); }
		}
		return value;
	}
	
	// NOTE: override to avoid setting attributes you want to use on subtree not element
	public boolean checkAttribute(String name, Object value)
	{
		if (name == null)
		{ return false; }
				
		// A null value deletes the stored attribute and stops there, so built-in fields keep their
		// old values.
		if (value == null)
		{ attributes.remove(name); return false; }
		
		return true;
	}
	
	// process attribute setting that should not appear in attributes
	public boolean applyAttribute(String name, Object value)
	{
		if (!checkAttribute(name,value))
		{ return false; }
		
		if (name.equals("name"))
		{ this.name = (String)value; }
		else if (name.equals("width")) 
		{ width = toInt(toInteger(resolvePercent(value, DashboardCanvas.screenWidth))); }
		else if (name.equals("height"))
		{ height = toInt(toInteger(resolvePercent(value, DashboardCanvas.screenHeight))); }
		else if (name.equals("x") || name.equals("X"))
		{ left = toInt(toInteger(resolvePercent(value, DashboardCanvas.screenWidth))); }
		else if (name.equals("y") || name.equals("Y"))
		{ top = toInt(toInteger(resolvePercent(value, DashboardCanvas.screenHeight))); }
		else if (name.equals("visible")) 
		{ visible = toBoolean(value); }
		else if (name.equals("selectable")) 
		{ selectable = toBoolean(value); }
		else if (name.equals("selected")) 
		{ selected = toBoolean(value); }
		else if (name.equals("color")) 
		{ color = UiHelper.parseColor((String)value); }
		else if (name.equals("bgColor") || name.equals("bgcolor")) 
		{ bgColor = UiHelper.parseColor((String)value); }
		else if (name.equals("borderColor")) 
		{ borderColor = UiHelper.parseColor((String)value); }
		else
		{
			// class attribute sets others
			if (name.equals("class"))
			{ applyStyleClass((String)value); }
			
			// always keep - so we can pass value to script
			attributes.put(name, value);
			return true;
		}
	
		return true;
	}
	
	public void applyStyleClass(String styleName)
	{
		// merge in attributes from the style class
		UiElement styleClass = context.app.findElementByName(styleName);
		if (styleClass != null && styleClass != this)
		{
			for (Enumeration e = styleClass.attributes.keys(); e.hasMoreElements();)
			{
				String key =  (String)e.nextElement();
				applyAttribute(key, styleClass.attributes.get(key));
			}
		}
		
	}
	
	public boolean toBoolean(Object value)
	{ return (value instanceof String) ? ((String)value).equals("true") : (toInt(value) == 1); }	
	
	// get attribute 
	// NOTE: override to capture read of attributes you routinely use from subtree
	public Object readAttribute(String name)
	{
		Object value=null;
		
		// check for built in attributes first
		if (name.equals("name"))
		{ value=this.name; }
		else if (name.equals("y"))
		{ value = new Integer(top); }
		else if (name.equals("x"))
		{ value = new Integer(left); }
		else if (name.equals("width")) 
		{ value = new Integer(width); }
		else if (name.equals("height"))
		{ value = new Integer(height); }
		else if (name.equals("visible"))
		{ value = visible ? "true" : "false"; }
		else if (name.equals("selected"))
		{ value = selected ? "true" : "false"; }
		else if (name.equals("selectable")) 
		{ value = selectable ? "true" : "false"; }
		else if (name.equals("color"))
		{ value = "#"+Integer.toHexString(color); }
		else if (name.equals("bgColor") || name.equals("bgcolor"))		
		{ value = "#"+Integer.toHexString(bgColor); }
		else if (name.equals("borderColor"))
		{ value = "#"+Integer.toHexString(borderColor); }
		else 	
		{ 										
			// stored attribute
			value = attributes.get(name);
			
			// translate string, outside attribute store
			if (name.equals("value") && value != null)
			{ value = Localizer.translate((String)value); }
			
			return value;
		}
				
		return value;
	}
	
	public static Integer toInteger(Object value)
	{
		Integer val;
		
		if (value instanceof String)
		{
			//convert to number for use in calculations
			try { val = new Integer( Integer.parseInt(((String)value).trim()) ); }
			catch (Exception e) {val = new Integer(0);}
		}
		else
		{ val = (Integer)value; }
		
		return val;
	}
	
	public static int toInt(Object value)
	{ 
		// Unlike toInteger, this throws on a non-numeric string.
		return (value instanceof String) ? Integer.parseInt((String)value) : ((Integer)value).intValue();
	}
	
	public int getRight()
	{ return left+width-1; }
	
	public int getBottom()
	{ return top+height-1; }
	
	public void onInit()
	{}

	public void onReady()
	{}
	
	// listener for items that need change notification
	public void addListener(ChangeListener newListener)
	{
	}
	
	public void onSelected(boolean selected)
	{
		// Runs the script stored under "onselected", if any; script errors are dropped.
		String procedure = (String)readAttribute("onselected");
		if (procedure != null)
		{
			try {
				context.scripts.machine.evaluateScript(procedure);
			} catch (ScriptException e) { }
		}
	}
			
	//alignment
	public static int parseAlignment(String alignValue)
	{
		int horz=Graphics.LEFT;
		int vert=Graphics.TOP;
		
		// Words are applied in order, clearing the other options on the same axis, so a later word
		// wins: "left,right,vcenter" gives RIGHT|VCENTER. Unknown words are ignored and the
		// default is LEFT|TOP.
		Enumeration e = UiHelper.split(alignValue, ",").elements();
		while (e.hasMoreElements())
		{
			String word = (String)e.nextElement();
			if (word.equals("left"))
			{ horz &= ~Graphics.RIGHT; horz &= ~Graphics.HCENTER; horz |= Graphics.LEFT; }
			else if (word.equals("right"))
			{ horz &= ~Graphics.LEFT; horz &= ~Graphics.HCENTER; horz |= Graphics.RIGHT; }
			else if (word.equals("top"))
			{ vert &= ~Graphics.BOTTOM; vert &= ~Graphics.VCENTER; vert |= Graphics.TOP; }
			else if (word.equals("bottom"))
			{ vert &= ~Graphics.TOP; vert &= ~Graphics.VCENTER; vert |= Graphics.BOTTOM; }
			else if (word.equals("hcenter"))
			{ horz &= ~Graphics.LEFT; horz &= ~Graphics.RIGHT; horz |= Graphics.HCENTER; }
			else if (word.equals("vcenter"))
			{ vert &= ~Graphics.TOP; vert &= ~Graphics.BOTTOM; vert |= Graphics.VCENTER; }
		}
		
		return horz | vert;
	}
	
	public String resolveUrl(String url)
	{
		if (url == null) return null;
		
		// Relative paths get the context's base path in front, e.g. "img/a.png" becomes
		// basePath+"img/a.png"; absolute URLs and rooted paths are kept as given.
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("/"))
		{ url = context.basePath + url; }
		
		return url;
	}
}
