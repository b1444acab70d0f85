/*
 * Wraps a java.util.Calendar as a value that scripts can use. The constructor fills its fields
 * from positional integer parameters. lookup maps getX/setX call names onto calendar fields and
 * reads or writes the one calendar instance. Names that lookup does not recognise fall through to
 * Component.lookup.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CalendarValue extends Component {

	public Calendar calendar = Calendar.getInstance();

	/**
	 * Positions 0 to 5 set year, month, day of month, hour, minute and second. Non-Integer
	 * elements are skipped, and unset fields keep the current time taken by Calendar.getInstance.
	 */
	public CalendarValue(Vector params) {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.elementAt(i);
			if (v instanceof Integer) {
				int iv = ((Integer) v).intValue();
				switch (i) {
					case 0:
						// Two-digit years are windowed: 49 becomes 2049 and 50 becomes 1950, while
						// 100 and above are used as given.
						if (iv < 100) {
							if (iv < 50)
								iv += 2000;
							else
								iv += 1900;
						}
						calendar.set(Calendar.YEAR, iv);
						break;
					case 1:
						// Calendar.MONTH is zero-based and the value is passed unchanged, so 0
						// means January.
						calendar.set(Calendar.MONTH, iv);
						break;
					case 2:
						calendar.set(Calendar.DAY_OF_MONTH, iv);
						break;
					case 3:
						calendar.set(Calendar.HOUR_OF_DAY, iv);
						break;
					case 4:
						calendar.set(Calendar.MINUTE, iv);
						break;
					case 5:
						calendar.set(Calendar.SECOND, iv);
						break;
				}
			}
		}
	}

	/**
	 * A first Integer parameter makes the call a setter, and without one it is a getter. The
	 * get/set prefix is only stripped and does not choose the branch, so "getMonth" with 5 still
	 * sets the month.
	 */
	public Object lookup(String name, Vector params) throws ScriptException {
		int calendarField = -1;
		int val = -1;
		long result = -1;
		int offset = 0;

		// val stays -1 when no Integer is passed, which is also how a get is recognised, so an
		// explicit -1 argument reads instead of writing.
		if (params.size() > 0 && params.elementAt(0) instanceof Integer)
			val = ((Integer) params.elementAt(0)).intValue();

		String field = name;
		if (name.startsWith("set") || name.startsWith("get"))
			field = name.substring(3);

		System.out.println("Name:" + field + " val:" + val);

		// Calendar numbers Sunday as 1, so the offset makes a get of Day return 0 for Sunday, and
		// a set of 0 stores 1.
		if (field.equals("Day")) {
			calendarField = Calendar.DAY_OF_WEEK;
			offset = 1;
		} else if (field.equals("Month"))
			calendarField = Calendar.MONTH;
		else if (field.equals("Date"))
			calendarField = Calendar.DAY_OF_MONTH;
		else if (field.equals("FullYear"))
			calendarField = Calendar.YEAR;
		else if (field.equals("Year"))
			calendarField = Calendar.YEAR;
		else if (field.equals("Hours"))
			calendarField = Calendar.HOUR_OF_DAY;
		else if (field.equals("Minutes"))
			calendarField = Calendar.MINUTE;
		else if (field.equals("Milliseconds"))
			calendarField = Calendar.MILLISECOND;
		else if (field.equals("Seconds"))
			calendarField = Calendar.SECOND;
		else if (name.equals("getTime"))
			return new DecimalNumber(calendar.getTime().getTime());
		else if (name.equals("setTime")) {
			// A DecimalNumber argument supplies epoch milliseconds; otherwise the int val is used,
			// which is -1 when no Integer was given.
			calendar.setTime(new Date(params.elementAt(0) instanceof DecimalNumber ? ((DecimalNumber) params.elementAt(0)).toLong() : val));
			// Clearing val and setting result to 0 skip both branches below, so setTime returns 0.
			val = -1;
			result = 0;
		} else
			return super.lookup(name, params);

		if (val != -1) {
			calendar.set(calendarField, val + offset);
		} else if (result == -1) {
			result = calendar.get(calendarField) - offset;
		}

		// A setter returns -1, setTime returns 0 and a getter returns the field minus offset.
		return new Integer((int) result);
	}

	public String toString() {
		return calendar.getTime().toString();
	}

}
