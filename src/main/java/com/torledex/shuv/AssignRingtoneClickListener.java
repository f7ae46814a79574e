package com.torledex.shuv;

import android.view.View;

import a.a.a.a.aa;

/**
 * Opens the sound picker to assign a ringtone. Clearing callMode sends the result to the ringtone
 * path in onResult.
 */
class AssignRingtoneClickListener implements View.OnClickListener {
    final ChatFragment2 chatFragment;

    AssignRingtoneClickListener(ChatFragment2 fragment) {
        chatFragment = fragment;
    }

    @Override
    public void onClick(View clickedView) {
        chatFragment.callMode = false;

        aa transaction = chatFragment.getChildFragmentManager().a();
        SoundBrowserFragment newFragment = (SoundBrowserFragment) a.a.a.a.f.instantiate(chatFragment.getActivity(), SoundBrowserFragment.class.getName());
        newFragment.setPickerMode(true);
        newFragment.setCallback(chatFragment);
        newFragment.setPageTitle(String.format(chatFragment.getString(R.string.assign_ringtone_to), chatFragment.displayName));
        transaction.a(R.id.childContainer, newFragment, "child");
        // Added to the back stack so onPickerCancelled and onResult can pop it.
        transaction.a((String) null);
        transaction.a();
    }
}
