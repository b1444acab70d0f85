/*
 * Holds the settings of a counting loop (variable name, target element, bounds, step, current
 * value and repeat flag), filled from named attributes. Each attribute is recorded here and is
 * then always passed on to the superclass's applyAttribute.
 */
package unnamed;

public class ForLoop extends IntervalRefresher
{
	public String variableName = "x";
	public UiElement target=null;
	public int from=0;
	public int to=100;
	public int step=1;
	public int current=0;
	public boolean looping = false;
	
	public boolean applyAttribute(String name, Object value)
	{
		if (name.equals("variable"))
		{ variableName = (String)value; }
		else if (name.equals("target"))
		{ target = context.getChildByName((String)value); }
		else if (name.equals("from"))
		{ from = toInt(value); current = from; }
		else if (name.equals("to"))
		{ to = toInt(value); }
		else if (name.equals("step"))
		{ step = toInt(value); }
		else if (name.equals("loop"))
		{ looping = toBoolean(value); }

		// UiElement's as well
		return super.applyAttribute(name, value);
	}
	
}
