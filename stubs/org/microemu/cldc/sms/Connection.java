/*
 * Stand-in for the phone's SMS radio behind "sms://" (JSR-120). MicroEmulator's own sms
 * connection (microemu-jsr-120) opens nothing, so this one, earlier on the classpath, takes its
 * place: a text message sent through it is printed as "SMS to <number>: <text>" and goes nowhere.
 * Not part of the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("only text messages: " + type);
		Text message = new Text();
		message.setAddress(to);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() {
		throw new UnsupportedOperationException("no incoming messages");
	}

	public void send(Message message) {
		String to = message.getAddress() == null ? "" : message.getAddress();
		System.out.println("SMS to " + (to.startsWith("sms://") ? to.substring(6) : to) + ": "
				+ ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;
		private final Date timestamp = new Date();

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}
	}
}
