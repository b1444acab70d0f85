/*
 * A focus group, hidden when created, that builds a native text box through a FormField. It uses
 * the translated title, value and maxsize attributes, falling back to the element name, empty text
 * and a limit of 512. syncValue copies the edited text back as the value attribute.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public class TextBoxField extends FocusGroup
{
	private FormField editor;
	public int kind;
	
	public TextBoxField(int kind) 
	{
		this.kind = kind;
		visible = false;
		editor = new FormField();
	}
	
	public boolean applyAttribute(final String name, final Object value) 
	{
		if ("type".equals(name) && value.equals("textbox")) 
		{
			kind = 1;
			return true;
		}
		return super.applyAttribute(name, value);
	}
	
	public TextBox createTextBox() 
	{
		final String title = Localizer.translate((String)readAttribute("title"));
		final String value = Localizer.translate((String)readAttribute("value"));
		final Object maxSize = readAttribute("maxsize");
		
		return editor.createTextBox(
			(title == null) ? name : title, 
			(value == null) ? "" : value, 
			(maxSize == null) ? "512" : (String)maxSize);
	}
	
	public void syncValue() 
	{
		applyAttribute("value", editor.textBox.getString());
	}
}
