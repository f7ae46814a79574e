package com.torledex.shuv;

/**
 * One row of the contacts list: a Phonebook entry, or a header row that carries only its letter in
 * firstName. selected is the row's check in multi-select picker mode.
 */
class Contact {
	/**
	 * Back reference to the list's fragment, fixed when the row is built.
	 */
	final ContactsFragment fragment;

	public int id;
	public String firstName;
	public String lastName;
	public String number;
	public String photoFile;
	public String lastSent;
	public boolean header;
	public boolean selected;

	public Contact(ContactsFragment fragment, int id, String firstName, String lastName, String number,
			String photoFile, String lastSent, boolean header, boolean selected) {
		this.fragment = fragment;

		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.photoFile = photoFile;
		this.lastSent = lastSent;
		this.header = header;
		this.selected = selected;
	}

	/** The name that rows and titles show: the number when there is no first name, and the first name alone when there is no last name. */
	String displayName() {
		// For example "Jo" and "Lee" give "Jo Lee"; a null first name gives the number, even when
		// a last name is set.
		return firstName != null ? firstName + (lastName != null ? " " + lastName : "") : number;
	}
}
