/*
 * Loads the strings for the current language and serves them by key or by position. setLanguage
 * picks a language from the argument, a saved record or the device locale, saves the choice, and
 * reads a CSV resource into the line table. That table backs getLine and the language names list.
 * loadXmlStrings separately fills a label-to-text map from XML, picking the column that matches
 * the current language. lookup and translate read that map, so loadXmlStrings must run after the
 * language is set for the right column to be chosen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class Localizer
{
	public static String language = "en";
		
	// static Language file contents
	private static Vector lines = new Vector();
	/**
	 * Label-to-text map filled by loadXmlStrings; it is never cleared there, so a repeated label
	 * overwrites its earlier text.
	 */
	private static Hashtable translations = new Hashtable();
	
	// languages
	public static Vector languages = new Vector();
	public static Vector languageNames = new Vector();
	
	/**
	 * A null argument picks the language from the saved record, then the locale, keeping the
	 * current one if neither applies. Passing the current language returns false without
	 * reloading. Example: locale "fr-FR" gives "fr", which loads "/Engine_FR.csv".
	 */
	public static boolean setLanguage(String lang)
	{
		try 
		{
			if (lang == null)
			{
				// check for saved setting
				byte[] rec = UiHelper.loadRecord("LanguageUsed");
				if (rec != null)
				{ language = new String(rec); }
				else
				{
					// try phone
					String loc = System.getProperty("microedition.locale");
					
					if (loc != null)
					{
						String prefix = loc.substring(0,2).toLowerCase();
						// Only these two locale prefixes are taken; any other locale keeps the
						// current language.
						if (prefix.equals("en") || prefix.equals("fr"))
						{ language = prefix; }
					}
				}					
			}
			else
			{
				// setting
				if (lang.equals(language))
				{ return false; }
				else
				{ language = lang; }
			}
			
			// remember
			UiHelper.saveRecord("LanguageUsed", language.getBytes());
	
			// read csv file
			InputStream is = Class.forName("unnamed.Localizer").getResourceAsStream("/Engine_"+language.toUpperCase()+".csv");
			return loadTable(is);
		} 
		catch (ClassNotFoundException e) {};
		// Reached only when the class lookup fails, so no table is loaded.
		return false;
	}	
	
	/**
	 * Returns false for a missing resource or a read error, true once the lines and language lists
	 * are rebuilt; the stream is closed in either case.
	 */
	private static boolean loadTable(InputStream is)
	{
		try 
		{
			if (is == null) return false;
	
			// load file into line vector
			int ch=0;
			int line=0;
			StringBuffer sbLine = new StringBuffer(); 
			
			lines.removeAllElements();
			// Text after the final newline is never added, so the file needs a trailing newline
			// for its last row to count.
			while ((ch = is.read()) != -1)
			{
				if (ch == '\n')
				{
					// The newline appended on the previous pass sits at the start of the buffer
					// and is removed here by trim.
					String sLine = sbLine.toString().trim();
					
					// remove quotes
					if (sLine.startsWith("\""))
					{ sLine = sLine.substring(1); }
					// Only one leading and one trailing quote are stripped; quotes inside the line
					// stay.
					if (sLine.endsWith("\""))
					{ sLine = sLine.substring(0, sLine.length()-1); }
					
					lines.addElement(sLine);
					sbLine.delete(0, sbLine.length());
				}
			    
				sbLine.append((char)ch);
			}
				
			// build language list
			languages.removeAllElements();
			languageNames.removeAllElements();
			
			languages.addElement("en");
			languages.addElement("fr");
			
			// Lines are indexed from zero, so these are the 74th and 75th rows of the file, in the
			// same order as the codes above.
			languageNames.addElement(getLine(73));			
			languageNames.addElement(getLine(74));
			return true;
		} 
		catch (IOException e) 
		{}
		finally
		{
			// Closing here runs on success and on failure alike.
			try { if (is != null) is.close(); } catch (IOException e) {}
		}
		
		return false;
	}

	/**
	 * A label is stored only at its end tag with both label and text set. Any exception ends
	 * parsing and keeps what was stored so far.
	 */
	public static void loadXmlStrings(InputStream is)
	{
		try 
		{
			if (is == null) return;
	
			org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
			parser.setInput(new InputStreamReader(is));
			// A start tag sets both flags from its name, so any nested element clears them until
			// the next language or label tag.
			int event = parser.next();
						
			boolean inLanguage=false;
			boolean inLabel=false;
			
			String label=null;
			String text=null;
			int langIndex=0;
						
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						inLanguage = name.equals("language");
						inLabel = name.equals("label");
					break;
					
					case XmlPullParser.END_TAG:
						if (inLanguage)
						{ inLanguage = false; }
						
						if (inLabel)
						{
							if (label != null && text != null)
							{ translations.put(label, text); }
							label = null;
							text = null;
							inLabel = false;
						}
					break;
					
					case XmlPullParser.TEXT:
						if (inLanguage)
						{
							// find language offset in i18n file
							String langs = parser.getText();
							Vector vLangs = UiHelper.split(langs, ",");
							
							// find index for our language
							langIndex=0;
							// If the current language is not listed, langIndex ends equal to the
							// list size, and the unquoted rows below then store nothing.
							while ((langIndex < vLangs.size()) && (!vLangs.elementAt(langIndex).equals(language)))
							{ langIndex++; }
						}
						else if (inLabel)
						{
							// first token is the label
							String sVal = parser.getText();
							
							// look for a quote					
							int iQuote = sVal.indexOf("\"", 0);
							// Quoted form: e.g. "HELLO","Bonjour" (length 17) finds the second
							// quote at 6, takes HELLO, and steps to 8, the opening quote of the
							// text, giving text from 9 to 16. This form always takes the text
							// after the label, whatever langIndex is.
							if (iQuote != -1)
							{
								// extract token and value
								if (sVal.startsWith("\""))
								{
									iQuote = sVal.indexOf("\"", 1);
									label=sVal.substring(1, iQuote);
									iQuote+=2; // past comma
								}
								else
								{
									// Unquoted label before a quoted text, e.g. HELLO,"Bon, jour":
									// the quote at 6 gives the label at 0 to 5.
									label=sVal.substring(0, iQuote-1);
								}
								
								if (sVal.charAt(iQuote) == '"')
								{ text = sVal.substring(iQuote+1, sVal.length()-1); }
								else
								{ text = sVal.substring(iQuote); }
							}
							else
							{
								// Plain form: with languages "key,en,fr" and language "fr",
								// langIndex is 2, so HELLO,Hello,Bonjour stores HELLO to Bonjour.
								Vector vVal = UiHelper.split(sVal, ",");
								label=null;
								text=null;
								
								if (vVal.size() > langIndex)
								{
									label = (String)vVal.elementAt(0);
									text = (String)vVal.elementAt(langIndex);
								}
							}							
						}
						
					break;
				}
				
				event = parser.next();
			}
			
		} 
		catch (org.xmlpull.v1.XmlPullParserException e) {}
		catch (Exception e) {}		
	}	
	
	public static String getLine(int lineNo)
	{
		// Indexes past the end give an empty string instead of failing.
		return (lineNo >= lines.size()) ? "" : (String)lines.elementAt(lineNo);
	}
	
	public static String translate(String key)
	{
		return lookup(key);
	}
	
	/**
	 * Null keys come back as null and unknown keys as the key itself, so callers can always
	 * display the result.
	 */
	public static String lookup(String key)
	{
		try 
		{
			if (key == null) return key;
			
			Object trans = translations.get(key);
			if (trans == null) return key;
			
			// re-decode as UTF-8
			byte[] bb = ((String)trans).getBytes();
			// The stored text is turned back into bytes with the platform encoding and decoded as
			// UTF-8, for table text whose UTF-8 bytes were read as single characters.
			return new String(bb, "UTF-8");
		} 
		catch (NullPointerException e) {} 
		catch (UnsupportedEncodingException e) {}
		return key;
	}
}
