/*
 * Lets a contact picker report the chosen numbers or a cancellation.
 */
package com.torledex.shuv;

public interface ContactPickCallback {
	public void onContactsPicked(String[] numbers);
	public void onPickerCancelled();		
}
