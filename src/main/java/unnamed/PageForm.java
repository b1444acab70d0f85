/*
 * Shows one page element as an LCDUI form. The constructor marks the page visible and adds an item
 * for each visible FormField child that is not hidden or a stat. It keeps a per-field visibility
 * snapshot so that an item change can rebuild the form when a field's visibility flips. A button
 * or link fires its field's click through a command labelled with the field name. close detaches
 * the items and nulls the page, so it must be the last call on the form.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public class PageForm extends Form implements ItemCommandListener, ItemStateListener
{
	private TextBoxField page=null;
	private String title=null;
	/**
	 * Set to false only when the first build (with values loaded) adds at least one item.
	 */
	public boolean empty=true;	
	/**
	 * Sized to all children but filled only for FormField children, in child order, during
	 * refreshItems.
	 */
	private boolean[] itemVisible=null;
		
	public PageForm(TextBoxField thePage)
	{
		super("");
		page = thePage;

		title = page.name;
		if (title == null)
		{ title = ""; }

		page.visible = true;
		empty = true;
		
		// track visibility
		itemVisible = new boolean[page.children.size()];
		
		// Values are loaded only in this first build; later rebuilds keep the fields' current
		// values.
		refreshItems(true);
	
		// listen
		setItemStateListener(this);
	}
	
	public void close()
	{
		// Removes the form's items and clears each field's item and visible value, so fields can
		// be shown again on a new form.
		deleteAll();
	
		// remove back pointers
		Enumeration e = page.children.elements();
		while (e.hasMoreElements())
		{
			UiElement child = (UiElement) e.nextElement();
			if (child instanceof FormField)
			{
				FormField field = (FormField)child;
		
				field.item = null;
				field.visibleValue = null;
			}
		}
	
		itemVisible = null;
		page.visible = false;
	
		page = null;
	}
	
	public String getPageName()
	{
		return title;
	}
	
	private void refreshItems(boolean loadValues)
	{
		// title attribute, else page name
		Object t = page.readAttribute("title");
		// Falls back to the page name, which the constructor has turned into "" when null.
		if (t == null) 
		{ t = title; }
		
		// localize
		setTitle(Localizer.translate((String)t));		
	
		// add page components
		int fieldIndex = 0;
		Enumeration e = page.children.elements();
		while (e.hasMoreElements())
		{
			UiElement child = (UiElement) e.nextElement();
			if (child instanceof FormField)
			{
				FormField field = (FormField)child;
				
				// remember visibility
				itemVisible[fieldIndex] = field.visible;
				fieldIndex++;
				
				if (loadValues)
				{ field.loadValue(); }
	
				if (!field.isType("hidden") && !field.isType("stat") && field.visible)
				{
					if (field.isType("button") || field.isType("link"))
					{
						// line separator
						StringItem fld = (StringItem)field.getItem();
						String txt = fld.getText();
						// The trailing newline puts each button or link on its own line.
						fld.setText(txt+"\n");
						
						// The command label is the field name; commandAction matches on it to find
						// the field.
						fld.setDefaultCommand(new Command(field.name, Command.ITEM, 1));
						fld.setItemCommandListener(this);
						
						append(fld);
					}
					else
					{
						append(field.getItem());
					}
					
					if (loadValues)
					{ empty=false; }
						
					// show associated help 
					Object help = field.readAttribute("help");
					if (help != null)
					{ append(new StringItem(Localizer.getLine(61), Localizer.translate((String)help))); }
				}
			}
		}
	}
	
	/**
	 * Lets each FormField refresh its own item without rebuilding the form.
	 */
	public void updateItems()
	{
		{
			Enumeration e = page.children.elements();
			while (e.hasMoreElements())
			{
				UiElement child = (UiElement) e.nextElement();
				if (child instanceof FormField)
				{
					FormField field = (FormField)child;
					field.refresh();
				}
			}
		}
	}
	
	// an item changed; rebuild the form if field visibility changed
	public void itemStateChanged(Item item)
	{
		try 
		{
			int fieldIndex=0;
			boolean changed = false;
	
			Enumeration e = page.children.elements();
			while (e.hasMoreElements())
			{
				UiElement child = (UiElement) e.nextElement();
				if (child instanceof FormField)
				{
					FormField field = (FormField)child;
					// Every field sees every change, since a change in one field can alter
					// another's visibility.
					field.onItemChanged(item);
					
					// itemVisible holds the form fields only, in order
					if (child.visible != itemVisible[fieldIndex++])
					{ changed = true; }
				}
			}
			
			if (changed)
			{
				// field visibility changed .. need to update form
				deleteAll();
				// Rebuilding without loading values keeps what the user typed; refreshItems also
				// retakes the visibility snapshot.
				refreshItems(false);
			}
		} catch (Throwable t){Agent.doLogException(t, 65);}
	}

	public void commandAction(Command command, Item item)
	{
		try 
		{
			Enumeration e = page.children.elements();
			while (e.hasMoreElements())
			{
				UiElement child = (UiElement) e.nextElement();
				if (child instanceof FormField)
				{
					FormField field = (FormField)child;
					// Only the first field whose name equals the command label is clicked.
					if (command.getLabel().equals(child.name))
					{
						field.fireClick(field);	
						break;
					}
				}
			}	
		} catch (Throwable t){Agent.doLogException(t, 66);}
		
	}	
}
