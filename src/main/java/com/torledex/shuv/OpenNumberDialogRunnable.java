/*
 * Run after the switch to the Contacts tab: it gets that tab's fragment and opens its dialog for
 * the conversation's phone number.
 */
package com.torledex.shuv;

class OpenNumberDialogRunnable implements Runnable {
    final ContactsClickListener parent;

    OpenNumberDialogRunnable(ContactsClickListener listener) {
        parent = listener;
    }

    @Override
    public void run() {
        ((ContactsFragment) ((Container) parent.chatFragment.getActivity()).getTabFragment("Contacts"))
                .openDialogForNumber(parent.chatFragment.phoneNumber);
    }
}
