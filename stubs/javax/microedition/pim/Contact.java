/* Stand-in for a JSR-75 contact (see PIM). Not part of the MIDlet jar. */
package javax.microedition.pim;

public class Contact extends PIMItem {

	public static final int FORMATTED_NAME = 105;

	public static final int NAME = 106;

	public static final int TEL = 115;

	public static final int ATTR_MOBILE = 16;

	public static final int NAME_FAMILY = 0;

	public static final int NAME_GIVEN = 1;
}
