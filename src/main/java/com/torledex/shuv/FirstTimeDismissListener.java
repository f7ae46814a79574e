/*
 * Dismissing the first-time contacts prompt stores first_time_contacts as 0 and clears the
 * fragment's firstTimePromptShown flag.
 */
package com.torledex.shuv;

import android.content.SharedPreferences;
import android.view.View;

// Main UI thread
class FirstTimeDismissListener implements View.OnClickListener {
    FirstTimeDismissListener(ContactsFragment fragment, SharedPreferences prefs) {
        this.fragment = fragment;
        this.prefs = prefs;
    }

    final ContactsFragment fragment;
    private final SharedPreferences prefs;

    public void onClick(View v){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("first_time_contacts", 0);
        edit.commit();
        fragment.firstTimePromptShown = false;
    }
}
