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
		int newline = lines.indexOf('\n');
		int semicolon = lines.indexOf(';');
		// end is the semicolon when it comes first (or there is no newline), else the newline.
		int end = ((semicolon < newline || newline == -1) && (semicolon != -1)) ? semicolon : newline;
		while (end >= 0) {
			addLine(lines.substring(0, end));	//  Substring ends before end index!
			// A ";\n" pair counts as one break, so "a;\nb" gives "a" and "b" with no empty line
			// between.
			if ((newline == semicolon + 1) && (semicolon != -1))
				end++;
			lines = lines.substring(end + 1, lines.length());
			newline = lines.indexOf('\n');
			semicolon = lines.indexOf(';');
			end = ((semicolon < newline || newline == -1) && (semicolon != -1)) ? semicolon : newline;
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
