/*
 * Parses one widget whose script declares globals g and n and functions f, grade, fact and
 * nothing, then runs snippets through its script machine with evaluateScript. The tests check
 * operator precedence and mixing of numbers and strings, function scope and return values, while
 * and if branches, member access on elements, dates and arrays, and the messages of a
 * ScriptException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the script language, run by a widget's ScriptEnvironment as the program makes it. */
public class ScriptTest {

	/**
	 * Shared by all tests, so globals changed in one test keep their values in the next.
	 */
	static Widget widget;

	@BeforeClass
	public static void load() throws Exception {
		widget = new Widget(Emulator.start());
		String xml = "<widget name=\"rules\"><text name=\"out\" data=\"\"/><script><![CDATA[\n"
				+ "var g = 1\nvar n = 0\n/* a block comment\n   over two lines */\n"
				+ "function f(a)\n  var g = a\n  n = n + g\n  tmp = 9\n  return g\nendfunction\n"
				+ "function grade(x)\n  if x > 10 then\n    return \"big\"\n  else if x > 5\n    return \"mid\"\n"
				+ "  else\n    return \"small\"\n  endif\nendfunction\n"
				+ "function fact(x)\n  if x <= 1 then\n    return 1\n  endif\n  return x * fact(x - 1)\nendfunction\n"
				+ "function nothing()\n  x = 1\nendfunction\n"
				+ "]]></script></widget>";
		widget.parseWidget("rules", new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
	}

	static Object run(String code) throws Exception {
		return widget.scripts.machine.evaluateScript(code);
	}

	@Test
	public void precedenceAndValues() throws Exception {
		// Worked: * / and % go first, so 1 + 6 - 2 + 1 = 6.
		assertEquals(new Integer(6), run("return 1 + 2 * 3 - 4 / 2 + 7 % 3"));
		assertEquals(new Integer(-9), run("return -(1 + 2) * 3"));
		// + folds left, so once the left side is a string numbers are appended as text: "a" + 1 +
		// 2 gives "a12", while (1 + 2) adds first and gives 3.
		assertEquals("a12 3a", run("return \"a\" + 1 + 2 + \" \" + (1 + 2) + \"a\""));
		assertEquals(new Integer(1), run("return 1 + 1 == 2 && !(3 < 2) || 0"));
		assertEquals("3.75", run("return 1.5 * 2.5").toString());
		// "10" > 9 holds, so the string is compared as a number (as text "10" sorts before "9");
		// two strings compare as text.
		assertEquals(new Integer(1), run("return \"10\" > 9 && \"b\" > \"a\""));
	}

	@Test
	public void functionsHaveTheirOwnScopeAndReturnValues() throws Exception {
		// var g inside f makes a local, so the global g stays 1; n is global and becomes 5; tmp
		// set inside f is null outside it, so isnull gives 1.
		assertEquals("5 1 5 1", run("return f(5) + \" \" + g + \" \" + n + \" \" + isnull(tmp)"));
		assertEquals("big mid small 120", run("return grade(11) + \" \" + grade(6) + \" \" + grade(5) + \" \" + fact(5)"));
		// A function that ends without return gives null.
		assertNull(run("return nothing()"));
	}

	@Test
	public void whileAndIfBranches() throws Exception {
		assertEquals("24", run("i = 0\ns = \"\"\nwhile i < 4\n  i = i + 1\n  if mod(i, 2) == 0 then\n    s = s + i\n"
				+ "  else\n    s = s\n  endif\nendwhile\nreturn s"));
		// A false condition skips the body, so k stays 0.
		assertEquals(new Integer(0), run("k = 0\nwhile k < 0\n  k = 99\nendwhile\nreturn k"));
	}

	@Test
	public void membersAreReadWrittenAndCalled() throws Exception {
		assertEquals("x rules out", run("out.data = \"x\"\nreturn this.out.data + \" \" + rules.name + \" \""
				+ " + this.getChildByName(\"out\").name"));
		assertEquals("2024 note", run("d = new Date(2024, 0, 1)\nd.note = \"note\"\nreturn d.getFullYear() + \" \" + d.note"));
		assertEquals("b", run("a = Array()\na[1] = \"b\"\nreturn a[1]"));
	}

	@Test
	public void aFaultyLineThrowsAScriptExceptionNamingIt() throws Exception {
		String[] faulty = { "x = 1\ny = (2 +", "if 1 then\nx = 2", "q = nothingHere.member" };
		String[] messages = { "Script line 2", "missing endif", "Script line 1" };
		for (int i = 0; i < faulty.length; i++)
			try {
				run(faulty[i]);
				fail(faulty[i]);
			} catch (ScriptException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf(messages[i]) >= 0);
			}
	}
}
