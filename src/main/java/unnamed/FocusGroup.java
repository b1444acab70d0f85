/*
 * A container element that holds child elements in a Vector and tracks the focused one by index. A
 * key first goes to the script function onKeyPressed. If that does not return "true" and the app
 * is in mode 3, the key moves focus among the children or goes to activeChild. Focus can pass to
 * the dashboard's header or footer widget, with savedFocusIndex remembering where to return. paint
 * derives each child's selected flag from focusIndex. Dotted attribute names are routed to named
 * children, and scripts edit the child list through lookup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FocusGroup extends UiElement {

    public Vector children = new Vector();  //: Vector<UiElement>
    /**
     * Cleared the first time a script call throws, after which keys go straight to navigation.
     */
    public boolean scriptingEnabled = true;
    public FocusGroup parentGroup = null;
    /**
     * Index of the focused child in children; -1 means none, and paint then selects no child.
     */
    public int focusIndex = 0;
    /**
     * Receives keys in onKey instead of this group: either a subgroup chosen by updateActiveChild
     * or the dashboard header or footer widget.
     */
    public FocusGroup activeChild = null;
    /**
     * Focus index saved when focus passes to the header or footer widget, and restored when the
     * user steps back.
     */
    public int savedFocusIndex = -1;

    // Steps through the children with wrap-around; in proportional mode a child
    // on the same row as the current one is skipped
    public int nextFocusIndex(int focusIndex, int direction, boolean proportional) {
        // Counts steps so the search visits each child at most once around the circle.
        int remaining = children.size();

        if (remaining == 0) {
            return -1;
        }

        // With no focus, the search starts just before the first child (after the last one for a
        // backward step), with no row to skip, so the first selectable child in that order is taken.
        if (focusIndex == -1) {
            focusIndex = direction > 0 ? children.size() - 1 : 0;
            proportional = false;
        }

        // Clamps an index left past the end, e.g. after children were removed.
        if (focusIndex > children.size() - 1) {
            focusIndex = children.size() - 1;
        }

        UiElement previous = (UiElement) children.elementAt(focusIndex);

        while (true) {
            // Example in proportional mode with tops 0, 0 and 40 and focus on 0: stepping forward
            // skips index 1, which shares top 0, and stops at index 2.
            focusIndex += direction;
            if (focusIndex < 0) {
                focusIndex = children.size() - 1;
            }
            if (focusIndex >= children.size()) {
                focusIndex = 0;
            }
            remaining--;
            UiElement current = (UiElement) children.elementAt(focusIndex);
            // The new child is marked selected and the old one unselected here, though paint later
            // recomputes selected from focusIndex.
            if (current.selectable && current.visible) {
                if (proportional) {
                    if (current.top != previous.top) {
                        current.selected = true;
                        previous.selected = false;
                        return focusIndex;
                    }
                } else {
                    current.selected = true;
                    previous.selected = false;
                    return focusIndex;
                }
            }
            // After a full circle with no match, the index is back where the search began, so
            // moveFocus sees no change.
            if (remaining <= 0) {
                break;
            }
        }
        return focusIndex;
    }

    /**
     * Tells onKey whether UP should leave this group for the header widget: it is true when no
     * selectable visible child starts higher than current, so a tie on top still counts as
     * topmost.
     */
    public boolean isTopmost(UiElement current) {
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiElement child = (UiElement) e.nextElement();
            if (child.selectable && child.visible) {
                if (child.top < current.top) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirror of isTopmost for DOWN and the footer, comparing bottoms.
     */
    public boolean isBottommost(UiElement current) {
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiElement child = (UiElement) e.nextElement();
            if (child.selectable && child.visible) {
                if (child.getBottom() > current.getBottom()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * As written it returns false, so updateActiveChild never makes a group using this version the
     * activeChild.
     */
    public boolean handlesKey(int direction, boolean proportional) {
        return false;
    }

    /**
     * The direction is used as the step, so the callers shown pass 1 or -1. Returns true only
     * when the focus index actually changed; in an empty group it stays as it was.
     */
    public boolean moveFocus(int direction, boolean proportional) {

        int nextFocusIndex = nextFocusIndex(focusIndex, direction, proportional);
        if (nextFocusIndex != focusIndex && nextFocusIndex != -1) {
            this.focusIndex = nextFocusIndex;
            // The newly focused child may be a subgroup that takes over key handling.
            updateActiveChild(direction, proportional);
            return true;
        }
        return false;
    }

    /**
     * Keys go to the focused child only when it is a FocusGroup whose handlesKey agrees for this
     * move; otherwise activeChild is cleared and this group keeps handling them.
     */
    private void updateActiveChild(int direction, boolean proportional) {
        UiElement element = (UiElement) children.elementAt(focusIndex);
        if (element instanceof FocusGroup) {
            FocusGroup subGroup = (FocusGroup) element;
            if (subGroup.handlesKey(direction, proportional)) {
                this.activeChild = subGroup;
            } else {
                this.activeChild = null;
            }
        } else {
            this.activeChild = null;
        }
    }

    /**
     * Scripts receive two strings: the action name or "", then the pressed digit or "". A key
     * mapped to Canvas.UP that is not a digit sends "up" and "".
     */
    public void onKey(int keyCode) {


        Object result = null;
        int action = UiHelper.mapKeyCode(keyCode);
        if (scriptingEnabled) {
            try {
                Vector params = new Vector();
                switch (action) {
                    case Canvas.DOWN:
                        params.addElement("down");
                        break;
                    case Canvas.UP:
                        params.addElement("up");
                        break;
                    case Canvas.LEFT:
                        params.addElement("left");
                        break;
                    case Canvas.RIGHT:
                        params.addElement("right");
                        break;
                    case Canvas.FIRE:
                        params.addElement("fire");
                        break;
                    default:
                        params.addElement("");
                        break;
                }
                switch (keyCode) {
                    case '1':
                        params.addElement("1");
                        break;
                    case '2':
                        params.addElement("2");
                        break;
                    case '3':
                        params.addElement("3");
                        break;
                    case '4':
                        params.addElement("4");
                        break;
                    case '5':
                        params.addElement("5");
                        break;
                    case '6':
                        params.addElement("6");
                        break;
                    case '7':
                        params.addElement("7");
                        break;
                    case '8':
                        params.addElement("8");
                        break;
                    case '9':
                        params.addElement("9");
                        break;
                    default:
                        params.addElement("");
                        break;
                }
                result = context.scripts.callFunction("onKeyPressed", params);
            } catch (Exception ex) {
                // Any failure disables scripting for this group from then on.
                scriptingEnabled = false;
            }
        }

        // A script result of "true" means the script handled the key, so navigation is skipped,
        // though the root group still forwards the key below.
        if ("true".equals(result)) {
        } else {
            if (context.app.mode == 3) {
                if (activeChild != null) {
                    // With the header active, DOWN restores the saved index and hands keys back to
                    // this group. FIRE moves the dashboard's active element to its first
                    // selectable visible child, then opens the header's view with the current
                    // element as its parent group, or else calls the header script's onSelected
                    // with "true".
                    if (activeChild == DashboardCanvas.headerWidget) {
                        if (action == Canvas.DOWN) {
                            this.focusIndex = savedFocusIndex;
                            updateActiveChild(1, true);
                            DashboardCanvas.headerWidget.setActive(false);
                        } else if (action == Canvas.FIRE) {
                            DashboardCanvas.headerWidget.setActive(false);
                            if (DashboardCanvas.instance.activeElement != null) {
                                DashboardCanvas.instance.activeElement.focusIndex = -1;
                                DashboardCanvas.instance.activeElement.moveFocus(1, true);
                            }
                            if (context.app.mode == 3 && DashboardCanvas.headerWidget.activeView != null) {
                                ((FullScreenPanel) DashboardCanvas.headerWidget.activeView).parentGroup = context.app.activeElement;
                                context.app.openElement(DashboardCanvas.headerWidget.activeView, false);
                            } else {
                                Vector params = new Vector(1);
                                params.addElement("true");
                                DashboardCanvas.headerWidget.scripts.callFunction("onSelected", params);
                            }
                        } else if (keyCode == Canvas.KEY_STAR) {
                            context.app.refreshWidget(DashboardCanvas.headerWidget);
                        }
                    } else if (activeChild == DashboardCanvas.footerWidget) {
                        if (action == Canvas.UP) {
                            this.focusIndex = savedFocusIndex;
                            updateActiveChild(-1, true);
                            DashboardCanvas.footerWidget.setActive(false);
                        } else if (action == Canvas.FIRE) {
                            DashboardCanvas.footerWidget.setActive(false);
                            if (DashboardCanvas.instance.activeElement != null) {
                                DashboardCanvas.instance.activeElement.focusIndex = -1;
                                DashboardCanvas.instance.activeElement.moveFocus(1, true);
                            }
                            if (context.app.mode == 3 && DashboardCanvas.footerWidget.activeView != null) {
                                ((FullScreenPanel) DashboardCanvas.footerWidget.activeView).parentGroup = context.app.activeElement;
                                context.app.openElement(DashboardCanvas.footerWidget.activeView, false);
                            } else {
                                Vector params = new Vector();
                                params.addElement("true");
                                DashboardCanvas.footerWidget.scripts.callFunction("onSelected", params);
                            }
                        } else if (keyCode == Canvas.KEY_STAR) {
                            context.app.refreshWidget(DashboardCanvas.footerWidget);
                        }

                    } else {
                        // Any other active child, such as a subgroup, handles the key itself.
                        activeChild.onKey(keyCode);
                    }
                } else {

                    int direction = 0;
                    boolean proportional = false;
                    switch (action) {
                        case Canvas.DOWN:
                            // DOWN passes focus to the footer only if it exists, is visible and
                            // unselected, and the focused child is bottommost. focusIndex then
                            // becomes -1, so no child paints as selected. Otherwise focus moves
                            // proportionally to the next row.
                            if (DashboardCanvas.footerWidget != null && !DashboardCanvas.footerWidget.selected && DashboardCanvas.footerWidget.visible && isBottommost((UiElement) children.elementAt(focusIndex))) {
                                savedFocusIndex = focusIndex;
                                activeChild = DashboardCanvas.footerWidget;
                                DashboardCanvas.footerWidget.setActive(true);
                                focusIndex = -1;
                            } else {
                                direction = 1;
                                proportional = true;
                            }

                            break;
                        case Canvas.UP:
                            // UP mirrors the DOWN case with the header and isTopmost.
                            if (DashboardCanvas.headerWidget != null && !DashboardCanvas.headerWidget.selected && DashboardCanvas.headerWidget.visible && isTopmost((UiElement) children.elementAt(focusIndex))) {
                                savedFocusIndex = focusIndex;
                                activeChild = DashboardCanvas.headerWidget;
                                DashboardCanvas.headerWidget.setActive(true);
                                focusIndex = -1;
                            } else {
                                direction = -1;
                                proportional = true;
                            }
                            break;
                        // Sideways moves are not proportional, so a neighbour on the same row can
                        // take focus.
                        case Canvas.LEFT:
                            direction = -1;
                            break;
                        case Canvas.RIGHT:
                            direction = 1;
                            break;
                        case Canvas.FIRE:
                            // FIRE reaches the focused child only while DashboardCanvas.loaded is
                            // false.
                            if (!DashboardCanvas.loaded) {
                                ((UiElement) children.elementAt(focusIndex)).onSelected(true);
                            }
                            break;
                    }
                    // direction stays 0 for FIRE, for a header or footer hand-off and for unmapped
                    // keys.
                    if (direction != 0) {
                        moveFocus(direction, proportional);
                    }
                }
            }
        }
        // The root group hands every key to each child whatever the script or navigation did, and
        // each of its children must be a Widget for the cast.
        if (this == context.app.rootWidget) {
            // Distribute event to all widgets anyway
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                ((Widget) e.nextElement()).onKey(keyCode);
            }
        }
    }

    /**
     * Visibility is checked on this group, but the point is shifted by focusGroup's left and top
     * and matched against focusGroup's children. Children are searched from last to first, so the
     * one painted last wins. A point on an edge does not match because the comparisons are strict.
     */
    public UiElement findComponentAt(FocusGroup focusGroup, int x, int y) {
        if (!this.visible) {
            return null;
        }
        x -= focusGroup.left;
        y -= focusGroup.top;
        for (int i = focusGroup.children.size() - 1; i >= 0; i--) {
            UiElement element = (UiElement) focusGroup.children.elementAt(i);
            if (x > element.left && x < element.getRight()) {
                if (y > element.top && y < element.getBottom()) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findComponentAt, x and y are not shifted, so they must already be relative to this
     * group; background widgets are skipped, so they never match.
     */
    public Widget findItemAt(int x, int y) {
        if (!(this.visible && this.selectable)) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget element = (Widget) children.elementAt(i);
            if (element.isBackground()) {
                continue;
            }

            if (x > element.left && x < element.getRight()) {
                if (y > element.top && y < element.getBottom()) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Children are initialised first and then dropped, so the group is empty afterwards;
     * super.onInit runs last.
     */
    public void onInit() {
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            ((UiElement) e.nextElement()).onInit();
        }
        children.removeAllElements();
        super.onInit();
    }

    /**
     * "visible" and "sel" set their flags when the value is the string "true", and still go on to
     * super. A dotted name such as "list.visible" is split at the first dot, and the rest goes to
     * the child named "list"; an unknown child gives false.
     */
    public boolean applyAttribute(String name, Object attrValue) {
        if (name.equals("visible")) {
            visible = ((String) attrValue).equals("true");
        } else if (name.equals("sel")) {
            selectable = ((String) attrValue).equals("true");
        } else {
            // Forward to children
            int dot = name.indexOf('.');
            if (dot != -1) {
                String nextName = name.substring(0, dot);
                name = name.substring(dot + 1);
                UiElement target = getChildByName(nextName);
                if (target != null) {
                    return target.applyAttribute(name, attrValue);
                } else {
                    return false;
                }
            }
        }
        return super.applyAttribute(name, attrValue);
    }

    /**
     * selected is recomputed from focusIndex on every paint, and activeChild is always drawn
     * unselected. Children are offset by this group's left and top, and an exception from one
     * child is swallowed so the rest still paint.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        super.paint(g, offsetX, offsetY);
        int i = 0;
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            try {
                UiElement element = (UiElement) e.nextElement();
                element.selected = i == focusIndex;
                i++;
                if (element == activeChild) {
                    element.selected = false;
                }
                if (element.visible) {
                    element.paint(g, offsetX + left, offsetY + top);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Dotted names are forwarded as in applyAttribute. An undotted name for which the superclass
     * returns null is looked up as a child name, so scripts can read a child through its name.
     */
    public Object readAttribute(String name) {
        // Forward to children
        int dot = name.indexOf('.');
        if (dot != -1) {
            String nextName = name.substring(0, dot);
            name = name.substring(dot + 1);
            UiElement target = getChildByName(nextName);
            if (target != null) {
                return target.readAttribute(name);
            } else {
                return null;
            }
        }
        Object result = super.readAttribute(name);
        if (result == null) {
            result = getChildByName(name);
        }
        return result;
    }

    /**
     * Returns the first child whose name matches; unnamed children are skipped.
     */
    public UiElement getChildByName(String name) {
        if (name == null) {
            return null;
        }
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiElement element = (UiElement) e.nextElement();
            if (element.name == null) {
                continue;
            }
            if (name.equals(element.name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Each child adds a line prefixed "--", and nested groups print their own children through
     * their toString.
     */
    public String toString() {
        String result = super.toString();
        result += " data:" + (String) readAttribute("data");
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiElement element = (UiElement) e.nextElement();
            result += "\n--" + element.toString();
        }
        return result;
    }

    /**
     * Functions callable from scripts. appendChild and insertBefore use parent to point the child at
     * this group.
     */
    public Object lookup(String func, Vector params) {
        Object r = null;
        // createElement sets the new element's context but does not add it to children;
        // appendChild does that and returns null.
        if (func.equals("getChildByName")) {
            r = getChildByName((String) params.elementAt(0));
        } else if (func.equals("createElement")) {
            UiElement element = context.createElement((String) params.elementAt(0));
            element.context = context;
            r = element;
        } else if (func.equals("appendChild")) {
            UiElement element = (UiElement) params.elementAt(0);
            children.addElement(element);
            element.parent = this;
            element.context = this.context;
        } else if (func.equals("insertBefore")) {
            UiElement element = (UiElement) params.elementAt(0);
            UiElement reference = (UiElement) params.elementAt(1);
            // A reference that is not a child puts the new element at the front.
            int index = children.indexOf(reference);
            if (index == -1) {
                index = 0;
            }
            children.insertElementAt(params.elementAt(0), index);
            element.parent = this;
            element.context = this.context;
            r = element;

        } else if (func.equals("removeChild")) {
            // Returns the removed element with its parent cleared, or null if it was not a child.
            if (children.removeElement(params.elementAt(0))) {
                r = (UiElement) params.elementAt(0);
                ((UiElement) r).parent = null;
            } else {
                r = null;
            }
        } else if (func.equals("getChilds")) {
            // The children Vector itself is returned, not a copy.
            r = children;
        } else {
            r = super.lookup(func, params);
        }
        return r;
    }
}
