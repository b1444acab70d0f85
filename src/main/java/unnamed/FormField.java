/*
 * Binds a form field's attributes to an LCDUI Item or TextBox. Changes made by scripts go through
 * applyAttribute, which updates visibleValue, mirrors it into whichever widget exists, fires
 * onChanged or onPropertyChanged and may persist the value. User edits come back through
 * onItemChanged, which reads the widget and fires onChanged. For list, radio and checkbox types,
 * elements holds translated "label,value" strings built by buildElements. findValue, selectedValue
 * and applySelection convert between shown labels and stored values through that list, so it must
 * be built before createItem runs for those types.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormField extends UiElement {

	/**
	 * When true and the field is not static, each change to value is saved to settingsStore under
	 * "#" + widgetId + "." + name.
	 */
	public boolean persisted = false;

	public boolean isStatic = false;

	/**
	 * The value the widget currently shows; refresh copies it back into the value attribute.
	 */
	public String visibleValue = null;

	public Item item = null;

	public TextBox textBox = null;

	// if not null, the list of "label,value" pairs
	public Vector elements = null;

	public FormField() {
		visible = true;
	}

	/**
	 * With item dropped, the next getItem builds a new widget; elements is also discarded, so
	 * buildElements must run again before a list-type item is recreated.
	 */
	public void clear() {
		item = null;
		visibleValue = null;
		if (elements != null) {
			elements.removeAllElements();
			elements = null;
		}
	}

	/**
	 * Runs the onClick script of the source field, not this one, and swallows any ScriptException.
	 */
	public void fireClick(FormField source) {
		String script = (String) source.get("onClick");
		if (script != null) {
			try {
				context.scripts.machine.evaluateScript(script);
			} catch (ScriptException ex) {
				// ignore
			}
		}
	}

	public Object get(String key) {
		if ("visibleValue".equals(key)) {
			return visibleValue;
		} else {
			return super.get(key);
		}
	}

	public boolean applyAttribute(String key, Object value) {
		// An unchanged value counts as no change and returns false before any flag handling.
		if (value != null && value.equals(get(key)))
			return false;
		// "save" = "no" only sets a flag and is never stored. "type" = "stat" sets a flag and is
		// stored too, so isType("stat") still hides the field.
		if ("save".equals(key) && value.equals("no")) {
			persisted = false;
			return true;
		} else if ("type".equals(key) && value.equals("stat")) {
			isStatic = true;
			return super.applyAttribute(key, value);
		} else {
			// The attribute is stored first. The steps after it run only while enabled; when
			// disabled the method returns false although the attribute was stored.
			super.applyAttribute(key, value);
			if (enabled) {
				if ("visibleValue".equals(key)) {
					String newValue = (String) value;
					// Only a non-null value that differs from visibleValue updates the widget and
					// fires onChanged with the field name and new value.
					if (newValue != null && !newValue.equals(visibleValue)) {
						visibleValue = newValue;
						if (item != null) {
							// For a ChoiceGroup the value is split on commas and every entry whose
							// value matches a part is selected.
							if (item instanceof ChoiceGroup)
								applySelection((ChoiceGroup) item, visibleValue);
							else if (item instanceof TextField)
								((TextField) item).setString(visibleValue);
							else if (item instanceof StringItem)
								((StringItem) item).setText(visibleValue);
						} else if (textBox != null) {
							textBox.setString(visibleValue);
						}
						Vector event = new Vector();
						event.addElement(name);
						event.addElement(visibleValue);
						context.scripts.callFunction("onChanged", event);
						return true;
					}
					return false;
				} else if (key.equals("value")) {
					try {
						// onPropertyChanged fires only once the field has a visibleValue. It
						// receives the last dotted segment of the name with its dot, e.g. "a.b.c"
						// gives ".c".
						if (visibleValue != null) {
							Vector event = new Vector();
							int i = name.lastIndexOf('.');
							event.addElement((i != -1) ? name.substring(i) : name);
							event.addElement(value);
							context.scripts.callFunction("onPropertyChanged", event);
						}
						if (persisted && !isStatic) {
							// The cast requires a String value; any exception here is caught and
							// reported as false.
							context.app.settingsStore.putString("#" + context.widgetId + "." + name, (String) value);
							context.app.settingsStore.save(false);
						}
						return true;
					} catch (Exception ex) {
						return false;
					}
				} else if (key.equals("elems") || key.equals("elemsLabel")) {
					// Any change to elems or elemsLabel rebuilds the whole element list, but an
					// item that already exists is not recreated here.
					buildElements();
					return true;
				}
			}
			return false;
		}
	}

	public boolean isType(String type) {
		// A missing or empty type on either side never matches.
		String val = (String) get("type");
		if (val == null || "".equals(val) || type == null || "".equals(type))
			return false;
		return type.equals(val);
	}

	public String getLabelPart(String entry) {
		int i = entry.indexOf(",");
		// An entry without a comma yields an empty label.
		return (i == -1) ? "" : entry.substring(0, i);
	}

	/**
	 * Takes the first entry whose text before its first comma is label and returns the text after
	 * that comma, or null if none matches. elements must already be built.
	 */
	public String findValue(String label) {
		String value = null;
		for (int i = 0; i < elements.size(); i++) {
			String elem = (String) elements.elementAt(i);
			if (elem.startsWith(label + ",")) {
				value = elem.substring(elem.indexOf(",") + 1, elem.length());
				break;
			}
		}
		return value;
	}

	/**
	 * list and radio return the value of the one selected entry. Any other type joins all checked
	 * values with commas, e.g. checked "a" and "c" give "a,c", and none checked gives "".
	 */
	public String selectedValue(ChoiceGroup c) {
		String type = (String) get("type");
		if ("list".equals(type) || "radio".equals(type)) {
			return findValue(c.getString(c.getSelectedIndex()));
		} else {
			String result = "";
			boolean[] flags = new boolean[c.size()];
			c.getSelectedFlags(flags);
			for (int i = 0; i < flags.length; i++) {
				if (flags[i]) {
					String value = findValue(c.getString(i));
					if (result.equals("")) {
						result = value;
					} else {
						result = result + "," + value;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Every entry starts unselected. Each comma-separated part of value then selects all entries
	 * whose value equals it; parts that match no entry are ignored.
	 */
	public void applySelection(ChoiceGroup c, String value) {
		boolean[] newSelection = new boolean[c.size()];
		for (int i = 0; i < newSelection.length; i++)
			newSelection[i] = false;
		Vector values = UiHelper.split(value, ",");
		for (Enumeration v = values.elements(); v.hasMoreElements(); ) {
			value = (String) v.nextElement();
			for (int i = 0; i < newSelection.length; i++) {
				if (value.equals(findValue(c.getString(i)))) {
					newSelection[i] = true;
				}
			}
		}
		c.setSelectedFlags(newSelection);
	}

	public void onItemChanged(Item item) {
		if (item == null)
			return;
		// Events for other items are ignored, so each field reacts only to its own widget.
		if (item == this.item) {
			String newValue = "";
			if (item instanceof ChoiceGroup) {
				newValue = selectedValue((ChoiceGroup) item);
			} else if (item instanceof TextField) {
				// Text input is trimmed, so leading and trailing spaces never reach visibleValue.
				newValue = ((TextField) item).getString().trim();
			} else if (item instanceof StringItem) {
				newValue = ((StringItem) item).getText();
			}

			// onChanged fires only on a real change; item types not handled above read as "".
			if (!newValue.equals(visibleValue)) {
				visibleValue = newValue;
				Vector event = new Vector();
				event.addElement(name);
				event.addElement(visibleValue);
				context.scripts.callFunction("onChanged", event);
			}
		}
	}

	/**
	 * Built lazily on first use and cached until clear.
	 */
	public Item getItem() {
		if (item == null)
			item = createItem();
		return item;
	}

	/**
	 * One TextBox is kept per field and retitled on each call. The translated value is cut to
	 * maxSize characters, e.g. maxSize "10" shortens a 15-character value to 10.
	 */
	public TextBox createTextBox(String label, String value, String maxSize) {
		// A non-numeric or null maxSize parses as NumberFormatException, which is caught, and 512
		// stays.
		int size = 512;
		try {
			size = Integer.parseInt(maxSize);
		} catch (IllegalArgumentException ex) {
		}
		if (textBox == null)
			textBox = new TextBox("", "", size, TextField.ANY);
		textBox.setTitle(Localizer.translate(label));
		value = Localizer.translate(value);
		if (value.length() > size)
			value = value.substring(0, size);
		textBox.setString(value);
		// Stored through super.applyAttribute so no change events fire and no setting is saved.
		super.applyAttribute("value", value);
		// Keeps visibleValue equal to the value just stored and shown.
		visibleValue = value;
		return textBox;
	}

	/**
	 * A missing value attribute shows as empty text rather than null.
	 */
	public void loadValue() {
		String value = (String) get("value");
		visibleValue = (value == null) ? "" : value;
	}

	public void buildElements() {
		// Types other than these three leave elements as it was.
		if (isType("list") || isType("radio") || isType("checkbox")) {
			String elems = (String) super.get("elems");
			if (elems == null)
				elems = "";
			Vector elements = UiHelper.split(elems, ",");
			String labels = (String) super.get("elemsLabel");
			// Without elemsLabel each value doubles as its label, and values beyond the last label
			// also reuse themselves. For example, elems "a,b" with elemsLabel "A" gives "A,a" and
			// "b,b", with labels translated.
			Vector elementsLabels = (labels != null) ? UiHelper.split(labels, ",") : elements;
			this.elements = new Vector();
			for (int i = 0; i < elements.size(); i++) {
				String elemVal = (String) elements.elementAt(i);
				String elemDef = (i < elementsLabels.size()) ? (String) elementsLabels.elementAt(i) : elemVal;
				// Only the label is translated, so matches against displayed text use the
				// translated label while the stored value stays raw.
				this.elements.addElement(Localizer.translate(elemDef) + "," + elemVal);
			}
		}
	}

	private Item createItem() {
		String label = (String) super.get("label");
		// Without a label attribute the field name is shown, after translation.
		if (label == null)
			label = name;
		label = Localizer.translate(label);

		if (isType("password")) {
			return new TextField(label, visibleValue, 128, TextField.PASSWORD);
		} else if (isType("phoneNumber")) {
			return new TextField(label, visibleValue, 15, TextField.PHONENUMBER);
		} else if (isType("button")) {
			return new StringItem(label, visibleValue, Item.BUTTON);
		} else if (isType("link")) {
			return new StringItem(label, visibleValue, Item.HYPERLINK);
		} else if (isType("text")) {
			Object param = super.get("param");
			if (param != null && "int".equals(param))
				return new TextField(label, visibleValue, 128, TextField.DECIMAL);
			else
				return new TextField(label, visibleValue, 256, TextField.ANY);
		} else if (isType("stat")) {
			return new StringItem(label, visibleValue);
		} else if (isType("info")) {
			return new StringItem(label, visibleValue);
		} else if (isType("list") || isType("radio") || isType("checkbox")) {
			// Only the label parts are displayed; values stay in this.elements for findValue.
			String[] elements = new String[this.elements.size()];
			int i = 0;
			for (Enumeration e = this.elements.elements(); e.hasMoreElements(); ) {
				elements[i] = getLabelPart((String) e.nextElement());
				i++;
			}
			// list maps to a popup, checkbox to multiple choice and radio to exclusive choice.
			ChoiceGroup g = new ChoiceGroup(label,
					isType("list")
							? Choice.POPUP : isType("checkbox")
							? Choice.MULTIPLE : Choice.EXCLUSIVE,
					elements, null);
			// Preselects entries whose values appear in visibleValue.
			applySelection(g, visibleValue);
			return g;
		} else {
			// Unknown or missing types fall back to a 256-character free text field.
			return new TextField(label, visibleValue, 256, TextField.ANY);
		}
	}

	public void refresh() {
		// Display-only and hidden fields are skipped. The others pull the widget's current text
		// into visibleValue, firing onChanged if it differs, and store it as value through put.
		if (!isType("info") && !isType("stat") && !isType("hidden")) {
			onItemChanged(item);
			put("value", visibleValue);
		}
	}
}
