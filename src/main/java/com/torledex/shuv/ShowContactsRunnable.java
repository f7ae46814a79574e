/*
 * Looks up the Contacts tab fragment in the container and opens its new-number dialog for the
 * conversation's phone number.
 */
package com.torledex.shuv;

class ShowContactsRunnable implements Runnable {

	final OpenContactsClickListener listener;

	ShowContactsRunnable(OpenContactsClickListener parent) {
		listener = parent;
	}

	@Override
	public void run() {
		((ContactsFragment) ((Container) listener.fragment.getActivity()).getTabFragment("Contacts"))
				.showNewNumberDialog(listener.fragment.phoneNumber);
	}

}
