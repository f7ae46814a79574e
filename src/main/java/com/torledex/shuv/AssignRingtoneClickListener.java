/*
 * Opens the contact picker in ringtone-assignment mode when its action is tapped, stacking it over
 * the conversation in the fragment's child container.
 */
package com.torledex.shuv;

import android.view.View;

import android.support.v4.app.FragmentTransaction;

class AssignRingtoneClickListener implements View.OnClickListener {
    final ConversationFragment chatFragment;

    AssignRingtoneClickListener(ConversationFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public void onClick(View clickedView) {
        // Clearing callMode makes ConversationFragment.onResult treat the picked entry as contact
        // data and start AssignRingtoneTask rather than UploadImageTask.
        chatFragment.callMode = false;

        FragmentTransaction transaction = chatFragment.getChildFragmentManager().beginTransaction();
        UserData newFragment = (UserData) android.support.v4.app.Fragment.instantiate(chatFragment.getActivity(), UserData.class.getName());
        newFragment.setPickerMode(true);
        newFragment.setCallback(chatFragment);
        newFragment.setPageTitle(String.format(chatFragment.getString(R.string.assign_ringtone_to), chatFragment.displayName));
        transaction.add(R.id.childContainer, newFragment, "child");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
