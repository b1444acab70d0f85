/*
 * Empty argument holder; AddressBook passes null in its place when queuing a ContactLoader.
 */
package com.brimelia.plugins;

public class LoaderArgs {
	public LoaderArgs() {}
}
