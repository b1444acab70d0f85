package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script machine. It runs the statements of a TextLines buffer, one statement a line: each
 * line is split into tokens by the Lexer once and kept. Names and functions the script does not
 * define go to the host ScriptRunner (externalValue, callExternal, createObject); members of
 * objects are read and written through KeyValueStore.
 */
public class ChangeListener {

	// Token types of the Lexer
	static final int WORD = 9000;
	static final int INT = 9100;
	static final int DECIMAL = 9150;
	static final int EOL = 9300;
	static final int STRING = 9500;
	static final int FUNC = 9600;
	static final int ARRAY = 9650;
	static final int IF = 9700;
	static final int ENDIF = 9800;
	static final int ELSE = 9850;
	static final int ELSEIF = 9851;
	static final int THEN = 9875;
	static final int FUNCTION = 9900;
	static final int ENDFUNCTION = 10000;
	static final int VAR = 10025;
	static final int WHILE = 10100;
	static final int ENDWHILE = 10200;
	static final int INT_DECL = 10300;
	static final int STRING_DECL = 10400;
	static final int RETURN = 10450;
	static final int PLUS = 10500;
	static final int MINUS = 10600;
	static final int MULT = 10700;
	static final int DIV = 10800;
	static final int MOD = 10850;
	static final int AND = 10900;
	static final int OR = 11000;
	static final int EQ = 11100;
	static final int NE = 11200;
	static final int GT = 11300;
	static final int LT = 11500;
	static final int GE = 11600;
	static final int LE = 11700;
	static final int NOT = 11800;
	static final int ASSIGN = 11900;
	static final int NEW = 11910;
	static final int DOT = 11920;

	private static final int[] OPERATORS = { PLUS, MINUS, MULT, DIV, MOD, AND, OR, EQ, NE, GT, LT, GE, LE, NOT,
			ASSIGN, DOT, 10125, 10010, 10020 };
	private static final String[] OPERATOR_NAMES = { "+", "-", "*", "/", "%", "&&", "||", "==", "!=", ">", "<", ">=",
			"<=", "!", "=", ".", "}", "/*", "*/" };

	private static final Integer TRUE = new Integer(1);
	private static final Integer FALSE = new Integer(0);

	/** Stands for null in the variable tables, which cannot hold null. */
	private static final Object NULL = new Object();

	/** The tokens of one source line; block comments are already removed. */
	private static final class Line {
		int[] types;
		Object[] values;
		/** A block comment is still open at the end of this line. */
		boolean inComment;
		/** Line of the matching endif / endwhile / endfunction, -1 until it is looked up. */
		int match = -1;
		/** The else / else if lines of an if, at its own depth. */
		int[] branches;
	}

	/** A line buffer with its tokenized lines. */
	private static final class Source {
		TextLines text;
		Vector lines = new Vector();

		Source(TextLines text) {
			this.text = text;
		}
	}

	/** A script function: its parameters and the lines of its body. */
	private static final class Function {
		String name;
		String[] params;
		Source source;
		int start;
		int end;
	}

	/** One run of a function or of top-level code. */
	private static final class Frame {
		/** Local variables; null at top level, where the globals are used. */
		Hashtable vars;
		/** Value of the return statement that ended the run. */
		Object result;
	}

	/** The statement being run: the tokens of its line and the read position. */
	private static final class Statement {
		Source source;
		int line;
		int[] types;
		Object[] values;
		int pos;
		Frame frame;

		Statement(Source source, Line code, int line, Frame frame) {
			this.source = source;
			this.line = line;
			this.types = code.types;
			this.values = code.values;
			this.frame = frame;
		}

		int type() {
			return pos < types.length ? types[pos] : EOL;
		}

		Object value() {
			return pos < values.length ? values[pos] : null;
		}

		boolean accept(int type) {
			if (type() != type)
				return false;
			pos++;
			return true;
		}
	}

	private static final Line EMPTY = new Line();
	static {
		EMPTY.types = new int[] { EOL };
		EMPTY.values = new Object[1];
	}

	/** Value of the last statement run. */
	public Object lastResult;

	/** True while script code runs. */
	public boolean inUse;

	private ScriptRunner host;

	private Source source;

	private Hashtable globals = new Hashtable();

	private Hashtable functions = new Hashtable();

	/** The frame whose variables a snippet run by evaluateScript sees. */
	private Frame current = new Frame();

	public ChangeListener(ScriptRunner host) {
		this.host = host;
	}

	public void setSource(TextLines code) {
		source = new Source(code);
	}

	/** Forgets all variables and functions before a full run. */
	public void reset() {
		globals.clear();
		functions.clear();
		lastResult = null;
	}

	/**
	 * Records the function definitions of lines from..to and runs the other statements there, at
	 * top level. Returns the value of a top-level return, else the value of the last statement.
	 */
	public Object evaluateRange(int from, int to) throws ScriptException {
		boolean wasInUse = inUse;
		inUse = true;
		try {
			Frame frame = new Frame();
			defineFunctions(source, from, to);
			boolean returned = execute(source, from, to, frame);
			source.text.setCursor(to);
			return returned ? frame.result : lastResult;
		} finally {
			inUse = wasInUse;
		}
	}

	/** Runs the script function fn with args as its parameters, in a new local scope. */
	public Object call(String fn, Vector args) throws ScriptException {
		Object f = functions.get(fn);
		if (!(f instanceof Function))
			throw new ScriptException("Undefined function: " + fn);
		boolean wasInUse = inUse;
		inUse = true;
		try {
			return invoke((Function) f, args);
		} finally {
			inUse = wasInUse;
		}
	}

	/** The function or variable named name, or null. */
	public Object findObject(String name) throws ScriptException {
		Object found = functions.get(name);
		if (found != null)
			return found;
		Hashtable vars = current.vars;
		if (vars != null)
			found = vars.get(name);
		if (found == null)
			found = globals.get(name);
		return found == NULL ? null : found;
	}

	/** Creates or overwrites a global variable. */
	public void setGlobal(String name, Object v) throws ScriptException {
		globals.put(name, wrap(v));
	}

	/**
	 * Runs a snippet now, in the current scope (the locals of the running function, if any).
	 * Functions it defines are kept.
	 */
	public Object evaluateScript(String code) throws ScriptException {
		boolean wasInUse = inUse;
		inUse = true;
		try {
			TextLines lines = new TextLines();
			lines.addLines(code);
			Source src = new Source(lines);
			Frame frame = new Frame();
			frame.vars = current.vars;
			int last = lines.size() - 1;
			defineFunctions(src, 0, last);
			return execute(src, 0, last, frame) ? frame.result : lastResult;
		} finally {
			inUse = wasInUse;
		}
	}

	// ---------------------------------------------------------------- statements

	private void defineFunctions(Source src, int from, int to) throws ScriptException {
		for (int i = from; i <= to; i++) {
			if (line(src, i).types[0] == FUNCTION) {
				Function f = defineFunction(src, i, to);
				i = f.end + 1;
			}
		}
	}

	/** Reads the header "function name(a, b)" at line index and records the function. */
	private Function defineFunction(Source src, int index, int limit) throws ScriptException {
		Statement st = new Statement(src, line(src, index), index, null);
		st.pos = 1;
		int type = st.type();
		if (type != FUNC && type != WORD)
			throw error(st, "function name expected");
		Function f = new Function();
		f.name = (String) st.value();
		st.pos++;
		Vector params = new Vector();
		if (st.accept('(') && !st.accept(')')) {
			do {
				type = st.type();
				if (type == VAR || type == INT_DECL || type == STRING_DECL)
					st.pos++;
				if (st.type() != WORD)
					throw error(st, "parameter name expected");
				params.addElement(st.value());
				st.pos++;
			} while (st.accept(','));
			expect(st, ')');
		}
		expectEnd(st);
		f.params = new String[params.size()];
		params.copyInto(f.params);
		f.source = src;
		f.start = index + 1;
		f.end = findEnd(src, index, limit, FUNCTION, ENDFUNCTION) - 1;
		functions.put(f.name, f);
		return f;
	}

	private Object invoke(Function f, Vector args) throws ScriptException {
		Frame frame = new Frame();
		frame.vars = new Hashtable();
		for (int i = 0; i < f.params.length; i++)
			frame.vars.put(f.params[i], wrap(args != null && i < args.size() ? args.elementAt(i) : null));
		Frame saved = current;
		current = frame;
		try {
			return execute(f.source, f.start, f.end, frame) ? frame.result : null;
		} finally {
			current = saved;
		}
	}

	/**
	 * Runs lines from..to in frame. Returns true when a return statement ended the run; its value
	 * is then in frame.result.
	 */
	private boolean execute(Source src, int from, int to, Frame frame) throws ScriptException {
		int i = from;
		while (i <= to) {
			Line code = line(src, i);
			int type = code.types[0];
			if (type == EOL) {
				i++;
				continue;
			}
			Statement st = new Statement(src, code, i, frame);
			st.pos = 1;
			try {
				if (type == FUNCTION) {
					i = defineFunction(src, i, to).end + 2;
				} else if (type == IF) {
					int end = findEnd(src, i, to, IF, ENDIF);
					int[] branches = code.branches;
					int start = -1;
					int stop = end;
					if (condition(st)) {
						start = i + 1;
						if (branches.length > 0)
							stop = branches[0];
					} else {
						for (int k = 0; k < branches.length; k++) {
							Statement other = new Statement(src, line(src, branches[k]), branches[k], frame);
							other.pos = 1;
							boolean taken;
							if (other.types[0] == ELSE) {
								expectEnd(other);
								taken = true;
							} else
								taken = condition(other);
							if (taken) {
								start = branches[k] + 1;
								if (k + 1 < branches.length)
									stop = branches[k + 1];
								break;
							}
						}
					}
					if (start >= 0 && execute(src, start, stop - 1, frame))
						return true;
					i = end + 1;
				} else if (type == WHILE) {
					int end = findEnd(src, i, to, WHILE, ENDWHILE);
					while (condition(st)) {
						if (execute(src, i + 1, end - 1, frame))
							return true;
						st.pos = 1;
					}
					i = end + 1;
				} else if (type == RETURN) {
					frame.result = st.type() == EOL ? null : expression(st, true);
					expectEnd(st);
					lastResult = frame.result;
					return true;
				} else if (type == VAR || type == INT_DECL || type == STRING_DECL) {
					do {
						if (st.type() != WORD)
							throw error(st, "variable name expected");
						String name = (String) st.value();
						st.pos++;
						Object value = null;
						if (type == INT_DECL)
							value = FALSE;
						else if (type == STRING_DECL)
							value = "";
						if (st.accept(ASSIGN))
							value = expression(st, true);
						(frame.vars != null ? frame.vars : globals).put(name, wrap(value));
						lastResult = value;
					} while (st.accept(','));
					expectEnd(st);
					i++;
				} else if (type == ENDIF || type == ELSE || type == ELSEIF || type == ENDWHILE
						|| type == ENDFUNCTION || type == THEN) {
					st.pos = 0;
					throw error(st, "unexpected " + describe(st));
				} else {
					st.pos = 0;
					int assign = findAssign(st);
					if (assign < 0) {
						lastResult = expression(st, true);
						expectEnd(st);
					} else
						lastResult = assign(st, assign);
					i++;
				}
			} catch (RuntimeException e) {
				throw error(st, e.toString());
			}
		}
		return false;
	}

	/** Reads the condition of an if / else if / while line from st.pos, with an optional then. */
	private boolean condition(Statement st) throws ScriptException {
		Object value = expression(st, true);
		st.accept(THEN);
		expectEnd(st);
		return truth(value);
	}

	/**
	 * Finds the line closing the block opened at index (the same kind of block nests). For an if,
	 * its else / else if lines are noted as well.
	 */
	private int findEnd(Source src, int index, int limit, int open, int close) throws ScriptException {
		Line first = line(src, index);
		if (first.match < 0) {
			Vector branches = new Vector();
			int depth = 0;
			int match = -1;
			for (int i = index + 1; i < src.text.size() && match < 0; i++) {
				int type = line(src, i).types[0];
				if (type == open)
					depth++;
				else if (type == close) {
					if (depth == 0)
						match = i;
					depth--;
				} else if (open == IF && depth == 0 && (type == ELSE || type == ELSEIF))
					branches.addElement(new Integer(i));
			}
			int[] lines = new int[branches.size()];
			for (int i = 0; i < lines.length; i++)
				lines[i] = ((Integer) branches.elementAt(i)).intValue();
			first.branches = lines;
			first.match = match;
		}
		if (first.match < 0 || first.match > limit) {
			Statement st = new Statement(src, first, index, null);
			throw error(st, "missing " + (close == ENDIF ? "endif" : close == ENDWHILE ? "endwhile" : "endfunction"));
		}
		return first.match;
	}

	/** Index of the "=" of an assignment (outside brackets), or -1. */
	private int findAssign(Statement st) {
		int depth = 0;
		for (int i = 0; i < st.types.length; i++) {
			int type = st.types[i];
			if (type == '(' || type == '[')
				depth++;
			else if (type == ')' || type == ']')
				depth--;
			else if (type == ASSIGN && depth == 0)
				return i;
		}
		return -1;
	}

	/** Runs "target = expression", where target is a variable, a.b or a[i]. */
	private Object assign(Statement st, int at) throws ScriptException {
		st.pos = at + 1;
		Object value = expression(st, true);
		expectEnd(st);
		st.pos = 0;
		int type = st.type();
		if ((type == WORD || type == ARRAY) && at == 1) {
			String name = (String) st.value();
			Hashtable vars = st.frame.vars;
			if (vars == null || (!vars.containsKey(name) && globals.containsKey(name)))
				vars = globals;
			vars.put(name, wrap(value));
		} else
			postfix(st, primary(st, true), true, at, value);
		return value;
	}

	// ---------------------------------------------------------------- expressions

	private Object expression(Statement st, boolean run) throws ScriptException {
		Object left = andExpression(st, run);
		while (st.accept(OR)) {
			boolean done = run && truth(left);
			Object right = andExpression(st, run && !done);
			if (run)
				left = bool(done || truth(right));
		}
		return left;
	}

	private Object andExpression(Statement st, boolean run) throws ScriptException {
		Object left = comparison(st, run);
		while (st.accept(AND)) {
			boolean done = run && !truth(left);
			Object right = comparison(st, run && !done);
			if (run)
				left = bool(!done && truth(right));
		}
		return left;
	}

	private Object comparison(Statement st, boolean run) throws ScriptException {
		Object left = additive(st, run);
		while (true) {
			int op = st.type();
			if (op != EQ && op != NE && op != LT && op != LE && op != GT && op != GE)
				return left;
			st.pos++;
			Object right = additive(st, run);
			if (run)
				left = compare(st, op, left, right);
		}
	}

	private Object additive(Statement st, boolean run) throws ScriptException {
		Object left = multiplicative(st, run);
		while (true) {
			int op = st.type();
			if (op != PLUS && op != MINUS)
				return left;
			st.pos++;
			Object right = multiplicative(st, run);
			if (run)
				left = arithmetic(st, op, left, right);
		}
	}

	private Object multiplicative(Statement st, boolean run) throws ScriptException {
		Object left = unary(st, run);
		while (true) {
			int op = st.type();
			if (op != MULT && op != DIV && op != MOD)
				return left;
			st.pos++;
			Object right = unary(st, run);
			if (run)
				left = arithmetic(st, op, left, right);
		}
	}

	private Object unary(Statement st, boolean run) throws ScriptException {
		if (st.accept(MINUS)) {
			Object value = unary(st, run);
			if (!run)
				return null;
			value = number(st, value);
			if (value instanceof Integer)
				return new Integer(-((Integer) value).intValue());
			return ((DecimalNumber) value).negate();
		}
		if (st.accept(NOT)) {
			Object value = unary(st, run);
			return run ? bool(!truth(value)) : null;
		}
		return postfix(st, primary(st, run), run, -1, null);
	}

	private Object primary(Statement st, boolean run) throws ScriptException {
		int type = st.type();
		Object value = st.value();
		st.pos++;
		switch (type) {
		case INT:
		case STRING:
			return value;
		case DECIMAL:
			return new DecimalNumber((DecimalNumber) value);
		case WORD:
		case ARRAY:
			return run ? variable(st, (String) value) : null;
		case FUNC: {
			Vector args = arguments(st, run);
			if (!run)
				return null;
			Object f = functions.get(value);
			if (f instanceof Function)
				return invoke((Function) f, args);
			return host.callExternal((String) value, args);
		}
		case '(': {
			Object result = expression(st, run);
			expect(st, ')');
			return result;
		}
		case NEW: {
			type = st.type();
			if (type != FUNC && type != WORD)
				throw error(st, "class name expected");
			String name = (String) st.value();
			st.pos++;
			Vector args = type == FUNC ? arguments(st, run) : new Vector();
			if (!run)
				return null;
			Object object = host.createObject(name, args);
			if (object instanceof KeyValueStore)
				((KeyValueStore) object).addListener(this);
			return object;
		}
		default:
			st.pos--;
			throw error(st, "unexpected " + describe(st));
		}
	}

	/**
	 * Applies the member reads (a.b), method calls (a.m(x)) and indexes (a[i]) that follow a value.
	 * With assignAt >= 0 the accessor that ends there is written with value instead of read.
	 */
	private Object postfix(Statement st, Object object, boolean run, int assignAt, Object value)
			throws ScriptException {
		while (true) {
			if (st.accept(DOT)) {
				int type = st.type();
				if (type != WORD && type != FUNC && type != ARRAY)
					throw error(st, "member name expected");
				String name = (String) st.value();
				st.pos++;
				if (type == FUNC) {
					Vector args = arguments(st, run);
					if (run)
						object = store(st, object, name).lookup(name, args);
				} else if (st.pos == assignAt) {
					store(st, object, name).put(name, value);
					return value;
				} else if (run)
					object = store(st, object, name).get(name);
			} else if (st.accept('[')) {
				Object index = expression(st, run);
				expect(st, ']');
				if (st.pos == assignAt) {
					if (object instanceof Vector) {
						Vector array = (Vector) object;
						int i = toInt(st, index);
						if (i >= array.size())
							array.setSize(i + 1);
						array.setElementAt(value, i);
					} else
						store(st, object, String.valueOf(index)).put(String.valueOf(index), value);
					return value;
				}
				if (run) {
					if (object instanceof Vector)
						object = ((Vector) object).elementAt(toInt(st, index));
					else
						object = store(st, object, String.valueOf(index)).get(String.valueOf(index));
				}
			} else {
				if (assignAt >= 0)
					throw error(st, "cannot assign to this");
				return object;
			}
		}
	}

	/** Reads "(a, b, ...)". */
	private Vector arguments(Statement st, boolean run) throws ScriptException {
		Vector args = new Vector();
		expect(st, '(');
		if (st.accept(')'))
			return args;
		do {
			args.addElement(expression(st, run));
		} while (st.accept(','));
		expect(st, ')');
		return args;
	}

	/** A script variable (local, then global), else the host's external value. */
	private Object variable(Statement st, String name) throws ScriptException {
		Object value = null;
		if (st.frame.vars != null)
			value = st.frame.vars.get(name);
		if (value == null)
			value = globals.get(name);
		if (value != null)
			return value == NULL ? null : value;
		return host.externalValue(name);
	}

	private KeyValueStore store(Statement st, Object object, String member) throws ScriptException {
		if (object instanceof KeyValueStore)
			return (KeyValueStore) object;
		throw error(st, (object == null ? "null" : "not an object: " + object) + " (member " + member + ")");
	}

	// ---------------------------------------------------------------- values

	private static Object wrap(Object value) {
		return value == null ? NULL : value;
	}

	private static Integer bool(boolean value) {
		return value ? TRUE : FALSE;
	}

	/** 0, 0.0, null, "", "0" and "false" are false. */
	private static boolean truth(Object value) {
		if (value == null)
			return false;
		if (value instanceof Integer)
			return ((Integer) value).intValue() != 0;
		if (value instanceof DecimalNumber)
			return !((DecimalNumber) value).isEqual(DecimalNumber.ZERO);
		if (value instanceof String)
			return !(value.equals("") || value.equals("0") || value.equals("false"));
		return true;
	}

	private static boolean isNumber(Object value) {
		return value instanceof Integer || value instanceof DecimalNumber;
	}

	/** The number a string holds (Integer or DecimalNumber), or null. */
	private static Object parseNumber(String text) {
		text = text.trim();
		int dots = 0;
		int digits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '.')
				dots++;
			else if (c >= '0' && c <= '9')
				digits++;
			else if (c != '-' || i > 0)
				return null;
		}
		if (digits == 0 || dots > 1)
			return null;
		try {
			if (dots == 0)
				return new Integer(Integer.parseInt(text));
			return DecimalNumber.parse(text, 10);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The value as a number; strings holding a number are converted. */
	private Object number(Statement st, Object value) throws ScriptException {
		if (isNumber(value))
			return value;
		Object result = value instanceof String ? parseNumber((String) value) : null;
		if (result == null)
			throw error(st, "not a number: " + value);
		return result;
	}

	private int toInt(Statement st, Object value) throws ScriptException {
		value = number(st, value);
		if (value instanceof Integer)
			return ((Integer) value).intValue();
		return (int) ((DecimalNumber) value).toLong();
	}

	private static DecimalNumber decimal(Object value) {
		if (value instanceof Integer)
			return new DecimalNumber(((Integer) value).intValue());
		return (DecimalNumber) value;
	}

	private Object arithmetic(Statement st, int op, Object left, Object right) throws ScriptException {
		if (op == PLUS && (left instanceof String || right instanceof String))
			return String.valueOf(left) + String.valueOf(right);
		left = number(st, left);
		right = number(st, right);
		if (left instanceof Integer && right instanceof Integer) {
			int a = ((Integer) left).intValue();
			int b = ((Integer) right).intValue();
			if (b == 0 && (op == DIV || op == MOD))
				throw error(st, "division by zero");
			switch (op) {
			case PLUS:
				return new Integer(a + b);
			case MINUS:
				return new Integer(a - b);
			case MULT:
				return new Integer(a * b);
			case DIV:
				return new Integer(a / b);
			default:
				return new Integer(a % b);
			}
		}
		DecimalNumber a = decimal(left);
		DecimalNumber b = decimal(right);
		if (b.isEqual(DecimalNumber.ZERO) && (op == DIV || op == MOD))
			throw error(st, "division by zero");
		switch (op) {
		case PLUS:
			return a.add(b);
		case MINUS:
			return a.subtract(b);
		case MULT:
			return a.multiply(b);
		case DIV:
			return a.divide(b);
		default:
			return a.subtract(new DecimalNumber(a.divide(b).toLong()).multiply(b));
		}
	}

	/**
	 * Numbers compare by value (a string holding a number counts as one), strings by text, other
	 * objects only for (in)equality.
	 */
	private Object compare(Statement st, int op, Object left, Object right) throws ScriptException {
		if (left == null || right == null) {
			if (op == EQ)
				return bool(left == right);
			if (op == NE)
				return bool(left != right);
			throw error(st, "null in comparison");
		}
		if (isNumber(left) && right instanceof String && parseNumber((String) right) != null)
			right = parseNumber((String) right);
		else if (isNumber(right) && left instanceof String && parseNumber((String) left) != null)
			left = parseNumber((String) left);
		int c;
		if (isNumber(left) && isNumber(right)) {
			if (left instanceof Integer && right instanceof Integer) {
				int a = ((Integer) left).intValue();
				int b = ((Integer) right).intValue();
				c = a < b ? -1 : (a > b ? 1 : 0);
			} else {
				DecimalNumber a = decimal(left);
				DecimalNumber b = decimal(right);
				c = a.isLess(b) ? -1 : (a.isGreater(b) ? 1 : 0);
			}
		} else if (left instanceof String || right instanceof String || isNumber(left) || isNumber(right))
			c = left.toString().compareTo(right.toString());
		else if (op == EQ || op == NE)
			c = left.equals(right) ? 0 : 1;
		else
			throw error(st, "cannot compare " + left + " and " + right);
		switch (op) {
		case EQ:
			return bool(c == 0);
		case NE:
			return bool(c != 0);
		case LT:
			return bool(c < 0);
		case LE:
			return bool(c <= 0);
		case GT:
			return bool(c > 0);
		default:
			return bool(c >= 0);
		}
	}

	// ---------------------------------------------------------------- tokens

	private void expect(Statement st, int type) throws ScriptException {
		if (!st.accept(type))
			throw error(st, "'" + (char) type + "' expected instead of " + describe(st));
	}

	private void expectEnd(Statement st) throws ScriptException {
		if (st.type() != EOL)
			throw error(st, "unexpected " + describe(st));
	}

	private static String describe(Statement st) {
		int type = st.type();
		if (type == EOL)
			return "end of line";
		if (type == STRING)
			return "\"" + st.value() + "\"";
		if (st.value() != null)
			return st.value().toString();
		if (type < 128)
			return "'" + (char) type + "'";
		for (int i = 0; i < OPERATORS.length; i++)
			if (OPERATORS[i] == type)
				return "'" + OPERATOR_NAMES[i] + "'";
		return "token " + type;
	}

	private static ScriptException error(Statement st, String message) {
		return new ScriptException("Script line " + (st.line + 1) + ": " + message + " in: "
				+ st.source.text.lineAt(st.line).trim());
	}

	/** The tokens of line index, tokenized on first use (lines are only ever appended). */
	private Line line(Source src, int index) throws ScriptException {
		synchronized (src) {
			if (index < 0 || index >= src.text.size())
				return EMPTY;
			while (src.lines.size() <= index) {
				int n = src.lines.size();
				boolean inComment = n > 0 && ((Line) src.lines.elementAt(n - 1)).inComment;
				src.lines.addElement(tokenize(src, n, inComment));
			}
			return (Line) src.lines.elementAt(index);
		}
	}

	/** Removes block comments (which may span lines), then splits the rest with the Lexer. */
	private Line tokenize(Source src, int index, boolean inComment) throws ScriptException {
		String text = src.text.lineAt(index);
		StringBuffer code = new StringBuffer();
		int pos = 0;
		while (pos <= text.length()) {
			if (inComment) {
				int end = text.indexOf("*/", pos);
				if (end < 0)
					break;
				inComment = false;
				code.append(' ');
				pos = end + 2;
			} else {
				int start = commentStart(text, pos);
				if (start < 0) {
					code.append(text.substring(pos));
					break;
				}
				code.append(text.substring(pos, start));
				inComment = true;
				pos = start + 2;
			}
		}
		Line line = new Line();
		line.inComment = inComment;
		Vector types = new Vector();
		Vector values = new Vector();
		try {
			Lexer lexer = new Lexer(code.toString());
			int type = lexer.nextToken();
			while (type != EOL && type != 9200) {
				types.addElement(new Integer(type));
				values.addElement(lexer.tokenValue);
				type = lexer.nextToken();
			}
		} catch (RuntimeException e) {
			throw new ScriptException("Script line " + (index + 1) + ": " + e.toString() + " in: " + text.trim());
		}
		// "else  if" (not written with exactly one space) is one token as well
		if (types.size() > 1 && ((Integer) types.elementAt(0)).intValue() == ELSE
				&& ((Integer) types.elementAt(1)).intValue() == IF) {
			types.removeElementAt(1);
			values.removeElementAt(1);
			types.setElementAt(new Integer(ELSEIF), 0);
		}
		int n = types.size();
		line.types = new int[n + 1];
		line.values = new Object[n + 1];
		for (int i = 0; i < n; i++) {
			line.types[i] = ((Integer) types.elementAt(i)).intValue();
			line.values[i] = values.elementAt(i);
		}
		line.types[n] = EOL;
		return line;
	}

	/**
	 * Index of the first block comment opening outside a string, or -1 (also when a line comment
	 * comes first). Quotes and escapes follow the Lexer's rules.
	 */
	private static int commentStart(String text, int from) {
		int quote = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
			if (quote != 0) {
				if (c == '\\' && "\"\\nrt".indexOf(next) >= 0 && next != 0)
					i++;
				else if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'')
				quote = c;
			else if (c == '/' && next == '*')
				return i;
			else if (c == '/' && next == '/')
				return -1;
		}
		return -1;
	}
}
