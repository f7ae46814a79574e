/*
 * After a picture has been sent, opens a single-choice contact picker as a child fragment inside
 * the conversation, with the conversation set as the picker's listener.
 */
package com.torledex.shuv;

import android.view.View;

class ContactPickerClickListener implements View.OnClickListener {

	final ChatReceiver receiver;

	ContactPickerClickListener(ChatReceiver parent) {
		receiver = parent;
	}

	@Override
	public void onClick(View v) {
		android.support.v4.app.FragmentTransaction ft = receiver.fragment.getChildFragmentManager().beginTransaction();
		ContactsFragment child = (ContactsFragment) android.support.v4.app.Fragment.instantiate(
				receiver.fragment.getActivity(), ContactsFragment.class.getName());
		child.setPickerMode(true);
		child.setMultiSelect(false);
		child.setListener(receiver.fragment);
		child.setPickerLabels(new String[] {
			String.format(receiver.fragment.getString(R.string.contact_picker_title2), "", "", "")
		});
		ft.add(R.id.childContainer, child, "child");
		// Adding the transaction to the back stack lets Back remove the picker and return to the
		// conversation.
		ft.addToBackStack(null);
		ft.commit();
	}

}
