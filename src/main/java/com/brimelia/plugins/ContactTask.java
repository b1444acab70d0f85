/*
 * Unit of work that AddressBook's worker thread runs in queue order; exceptions it throws are
 * dropped.
 */
package com.brimelia.plugins;

public interface ContactTask {
	public void execute();
}
