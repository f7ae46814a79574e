/*
 * On click, stacks a new single-select ContactsFragment in picker mode inside childContainer,
 * using the receiver fragment's child fragment manager. The receiver's fragment becomes its result
 * listener.
 */
package com.torledex.shuv;

import android.view.View;

class OpenChildPickerListener implements View.OnClickListener {
    OpenChildPickerListener(CallEventReceiver callEventReceiver) {
        this.receiver = callEventReceiver;
    }

    final CallEventReceiver receiver;

    public void onClick(View v) {
        // Show another Contact picker
        android.support.v4.app.FragmentTransaction transaction = receiver.fragment.getChildFragmentManager().beginTransaction();
        ContactsFragment fragment = (ContactsFragment) android.support.v4.app.Fragment.instantiate(receiver.fragment.getActivity(),
                ContactsFragment.class.getName());
        fragment.setPickerMode(true);
        fragment.setMultiSelect(false);
        fragment.setListener(receiver.fragment);
        // The title format gets three empty strings as its arguments.
        fragment.setPickerLabels(new String[]{String.format(receiver.fragment.getString(R.string.contact_picker_title2), "", "", "")});
        transaction.add(R.id.childContainer, fragment, "child");
        // Adding to the back stack lets a pop remove the picker.
        transaction.addToBackStack(null);
        transaction.commit();

    }}
