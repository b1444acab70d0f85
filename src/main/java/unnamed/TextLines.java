package unnamed;

import java.util.Vector;

//  Holds text lines and a cursor into them.
public final class TextLines {
	public Vector lines = new Vector(20);
	private int cursor = 0;	//  Cursor begins at the zeroth line.
	public final void addLine(String line) {
		// Blank lines are stored as "" so indexes still match the source lines.
		if (!line.trim().equals(""))
			lines.addElement(line);
		else
			lines.addElement("");
	}
	//  Splits at newlines and semicolons.
	public final void addLines(String lines) {
		if (lines.trim().equals(""))
			//  Don't bother wasting our time.
			return;
		int s = lines.indexOf('\n');
		int c = lines.indexOf(';');
		// e is the semicolon when it comes before the newline (or there is none), else the newline.
		int e = ((c < s || s == -1) && (c != -1)) ? c : s;
		while (e >= 0) {
			addLine(lines.substring(0, e));	//  Substring ends before end index!
			// A ";\n" pair counts as one break, so "a;\nb" gives "a" and "b" with no empty line
			// between.
			if ((s == c + 1) && (c != -1))
				e++;
			lines = lines.substring(e + 1, lines.length());
			s = lines.indexOf('\n');
			c = lines.indexOf(';');
			e = ((c < s || s == -1) && (c != -1)) ? c : s;
		}
		//  Once last line implied has been added, test for residual chars.
		if (!lines.trim().equals(""))
			addLine(lines);
	}
	//  Sets the cursor, clamping out-of-range values.
	public final void setCursor(int lineNumber) {
		if (lineNumber >= lines.size())
			lineNumber = lines.size() - 1;
		if (lineNumber < 0)
			lineNumber = 0;
		cursor = lineNumber;
	}
	public final int getCursor() {
		return cursor;
	}
	public final int size() {
		return lines.size();
	}
	public final String current() {
		return (String)lines.elementAt(cursor);
	}
	public final String lineAt(int lineNumber) {
		if (lineNumber >= 0 && lineNumber < lines.size())
			return (String)lines.elementAt(lineNumber);
		else
			return "";
	}
}
