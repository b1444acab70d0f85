/*
 * Node in a linked tree of values, whose type is compared with KIND_VALUE or KIND_EXPRESSION,
 * linked by parent, child and next.
 */
package unnamed;

public class ValueNode
{
	public static int KIND_VALUE=0;
	public static int KIND_EXPRESSION=1;
	
	public int type;
	public Object value;
	public ValueNode parent;
	public ValueNode next;
	public ValueNode child;
	
	public String toString()
	{ return new String("Type="+type+" Value="+value);}
}
