/*
 * Stand-in for the analytics agent the MIDlet reports to. Nothing is reported: the lifecycle
 * hooks do nothing, doScreenChanged hands back the screen it is given and doLogException
 * prints the trace. Not part of the MIDlet jar.
 */
package com.flurry.agent;

import javax.microedition.lcdui.Displayable;

public final class Agent {

	public static void doStartApp() {
	}

	public static void doPauseApp() {
	}

	public static void doEndApp() {
	}

	public static Displayable doScreenChanged(Displayable screen) {
		return screen;
	}

	public static void doLogException(Throwable t, long where) {
		System.out.println("Exception at " + where + ": " + t);
		t.printStackTrace();
	}
}
