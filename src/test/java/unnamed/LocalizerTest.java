/*
 * Feeds Localizer an in-memory languages.xml whose language row names the columns, then checks
 * that translate picks the French column, strips the quotes of a quoted row and returns an unknown
 * key unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/** A widget's languages.xml: the column of the current language, quoted rows, unknown keys. */
public class LocalizerTest {

	private static void load(String xml) throws Exception {
		Localizer.loadXmlStrings(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Localizer.language is static, so it is reset to English for the tests that run after this
	 * one.
	 */
	@After
	public void english() {
		Localizer.language = "en";
	}

	@Test
	public void labelsTakeTheColumnOfTheCurrentLanguage() throws Exception {
		Localizer.language = "fr";
		load("<strings><language>key,en,fr</language><label>greetFr,Hello,Bonjour</label>"
				+ "<label>\"byeFr\",\"A bientot\"</label></strings>");
		assertEquals("Bonjour", Localizer.translate("greetFr"));
		assertEquals("A bientot", Localizer.translate("byeFr"));
		assertEquals("unknownKey", Localizer.translate("unknownKey"));
	}
}
