/*
 * Stand-in for the analytics agent's connection wrapper: it opens the connection through
 * Connector and measures nothing. Not part of the MIDlet jar.
 */
package com.flurry.agent;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class WrappedHttpConnection {

	public static Connection open(String url) throws IOException {
		return Connector.open(url);
	}

	public static Connection open(String url, int mode, boolean timeouts) throws IOException {
		return Connector.open(url, mode, timeouts);
	}
}
