/* Stand-in for a JSR-75 PIM list (see PIM). Not part of the MIDlet jar. */
package javax.microedition.pim;

import java.util.Enumeration;

public abstract class PIMList {

	public abstract Enumeration items() throws PIMException;

	public abstract void close() throws PIMException;

	public abstract boolean isSupportedField(int field);

	public abstract boolean isSupportedAttribute(int field, int attribute);
}
