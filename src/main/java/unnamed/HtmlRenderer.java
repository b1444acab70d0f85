package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out, paints and navigates the nodes that BrowserPage parses.
 */
public class HtmlRenderer
{
    public int x, y, width, height;
    public int focusIndex = -1;
    public int scrollOffset = 0;
    public int contentHeight = 0;
    public boolean scrolling = false;
    public Vector selectables = new Vector (1);
    private BrowserPage page = null;

    public HtmlRenderer (BrowserPage page, int x, int y, int w, int h)
    {
        this.page = page;
        setBounds (x, y, w, h);
    }

    public void addNode (int code, String tag, Hashtable attrs, String text)
    {
    }

    public void setText (int node, String text)
    {
    }

    public void setValue (int node, String value)
    {
    }

    public void uncheckGroup (String name)
    {
    }

    public void bindSubmit (int submitNode, Vector inputNodes, int formStartNode)
    {
    }

    public void bindSelect (int selectNode, Vector optionNodes, Vector formInputs)
    {
    }

    public void setBounds (int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public void render ()
    {
    }

    public void relayout ()
    {
    }

    public void paint (Graphics g)
    {
    }

    public void handleAction (int gameAction)
    {
    }

    public void updateScroll ()
    {
    }

    public void destroy ()
    {
    }

    public String getValueById (String id)
    {
        return null;
    }

    public String getValueByName (String name)
    {
        return null;
    }

    public String getCheckedValueByName (String name)
    {
        return null;
    }

    public String getAttribute (String key, String attr)
    {
        return null;
    }
}
