/*
 * Holds one recipient row: a display label, the phone number and an optional photo file name in
 * private storage.
 */
package com.torledex.shuv;

class ContactItem {
	final ShuvDetailsFragment f;

	public ContactItem(final ShuvDetailsFragment fr, String _label, String _number, String _photoPath) {
		this.f = fr;
		label = _label;
		number = _number;
		photoPath = _photoPath;
	}
	
	public String label;
	public String number;
	public String photoPath;
}
