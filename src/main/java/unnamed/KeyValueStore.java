/*
 * Declares a store of named values that can be set, read, looked up with a Vector path, listed by
 * key and watched by change listeners.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public interface KeyValueStore {

    public void put(String name,Object value);
    
    public Object get(String name);

    public Object lookup(String name,Vector path) throws ScriptException;

    public Enumeration keys();

    public void addListener(ChangeListener listener);
}
