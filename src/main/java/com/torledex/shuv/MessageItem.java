package com.torledex.shuv;

/**
 * One conversation row of the messages list: the contact's names and photo file (null when the
 * number is not in the Phonebook), the number, the last message time in seconds and whether any
 * message is unread.
 */
class MessageItem {
	final MessagesFragment fragment;

	public String name;
	public String surname;
	public String number;
	public String photo;
	/**
	 * An int holds epoch seconds comfortably, but a millisecond value would overflow it.
	 */
	public int time;
	public boolean isNew;

	public MessageItem(MessagesFragment fragment, String name, String surname, String number, String photo,
			int time, boolean isNew) {
		this.fragment = fragment;

		this.name = name;
		this.surname = surname;
		this.number = number;
		this.photo = photo;
		this.time = time;
		this.isNew = isNew;
	}
}
