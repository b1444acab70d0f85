package unnamed;

import java.util.Vector;

public class ScriptRunner 
{
	public ChangeListener machine;
	
	private TextLines buffer;
	
	/**
	 * The machine reads its source from the line buffer, so lines appended later are visible to
	 * it.
	 */
	public ScriptRunner()
	{
		machine = new ChangeListener(this);
		
		buffer = new TextLines();
		
		machine.setSource(buffer);
	}
	
	public void appendScript(String line) 
	{
		buffer.addLines(line);
	}
	
	public Object evaluate() throws ScriptException
	{	
		machine.reset();
		
		// Evaluate what has been parsed (from 0 to the last line)
		return machine.evaluateRange(0, buffer.size()-1);
	}
	
	public Object evaluateRemainder() throws ScriptException 
	{
		int cursor = buffer.getCursor();
		
		// If there was no cursor set, start from beginning
		if (cursor == 0) 
			return evaluate();
		
		// Evaluate what has been parsed (from last cursor to the last line)
		return machine.evaluateRange(cursor+1, buffer.size()-1);
	}
	
	// Can be overriden by subclasses for additional external values
	public Object externalValue(final String variableName) throws ScriptException
	{
		// These defaults throw, so unknown names surface as script errors unless a subclass
		// handles them.
		throw new ScriptException("Unrecognized External: " + variableName);
	}
	
	// Can be overriden by subclasses to handle external function calls
	public Object callExternal(String functionName, Vector argumentValues) throws ScriptException
	{
		throw new ScriptException("Unrecognized External callFunction: " + functionName);
	}
	
	// Can be overriden by subclasses when specific objects/types need to be created
	public Object createObject(final String prototypeName, final Vector argsValues) throws ScriptException 
	{
		throw new ScriptException("Can not create object of type:" + prototypeName);
	}
	
	// Executes a scripted function
	public final Object invokeFunction(final String functionName, final Vector argumentValues) throws ScriptException
	{
		return machine.call(functionName, argumentValues);
	}
}
