/*
 * Groups the messages for one address in the order they are added. The inner Message type holds
 * one message's fields, replaces a null subject or body with an empty string, and chooses an icon
 * from its type. first and last read the two ends of the list, so they throw on an empty
 * conversation.
 */
package com.briravex.telephonydatabackup.messages;

import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	/**
	 * Message is a non-static inner class, so each instance is bound to its enclosing
	 * Conversation. Its constructor is package-private, and Conversation creates instances through
	 * add.
	 */
	public class Message {
		public final long id;
		public final int type;
		public final long date;
		public final long dateSent;
		public final String subject;
		public final String body;
		
		Message(long _id, int message_type, long message_date, long message_date_sent, String message_subject, String message_body) {
			id = _id;
			type = message_type;
			date = message_date;
			dateSent = message_date_sent;
			subject = (message_subject == null) ? "" : message_subject;
			body = (message_body == null) ? "" : message_body;
		}
		
		public int getTypeIcon() {
			// Any type other than the received code, including the sent code, gets the sent icon.
			if (type == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE) return R.drawable.ic_received_message;	
			else return R.drawable.ic_sent_message;
		}
	}
	
	public final String address;
	
	private final List<Message> iMessages = new ArrayList<Message>();

	/**
	 * Builds an empty conversation; first and last throw IndexOutOfBoundsException until add has
	 * been called.
	 */
	public Conversation(String _address) {
		address = _address;
	}
	
	public Conversation(String _address,
						long id, int message_type, long message_date, long message_date_sent, String message_subject, String message_body) {
		this(_address);
		add(id, message_type, message_date, message_date_sent, message_subject, message_body);
	}
	
	public void add(long id, int message_type, long message_date, long message_date_sent, String message_subject, String message_body) {
		iMessages.add(new Message(id, message_type, message_date, message_date_sent, message_subject, message_body));
	}
	
	public int size() {
		return iMessages.size();
	}
	
	public Message get(int index) {
		return iMessages.get(index);
	}
	
	public Message first() {
		return iMessages.get(0);
	}
	
	public Message last() {
		// On an empty list the index is -1, which throws.
		return iMessages.get(iMessages.size() - 1);
	}
}
