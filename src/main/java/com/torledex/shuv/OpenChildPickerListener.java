package com.torledex.shuv;

import android.view.View;

/**
 * Opens a second single-select contact picker inside the fragment's child container and adds it to
 * the back stack.
 */
class OpenChildPickerListener implements View.OnClickListener {
    OpenChildPickerListener(CallEventReceiver callEventReceiver) {
        this.receiver = callEventReceiver;
    }

    final CallEventReceiver receiver;

    public void onClick(View v) {
        // Show another Contact picker
        a.a.a.a.aa transaction = receiver.fragment.getChildFragmentManager().a();
        ContactPickerFragment fragment = (ContactPickerFragment) a.a.a.a.f.instantiate(receiver.fragment.getActivity(),
                ContactPickerFragment.class.getName());
        fragment.setPickerMode(true);
        fragment.setMultiSelect(false);
        fragment.setListener(receiver.fragment);
        // The title template is filled with empty strings.
        fragment.setPickerLabels(new String[]{String.format(receiver.fragment.getString(R.string.contact_picker_title2), "", "", "")});
        transaction.a(R.id.childContainer, fragment, "child");
        transaction.a((String) null);
        // The transaction is committed last, after the fragment is added and the back-stack entry
        // is recorded.
        transaction.a();

    }}
