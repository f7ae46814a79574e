package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

/**
 * Asks the service to call the contact currently selected in the owner's fragment.
 */
// Main UI thread
class CallButtonListener implements View.OnClickListener {
    final ContactsAssignRingtoneTask owner;
    CallButtonListener(ContactsAssignRingtoneTask owner) {
        this.owner = owner;
    }
    public void onClick(View v)
    {
        
        Intent svc = new Intent(owner.fragment.getActivity(), ShuvService.class);
        // The "Call" flag and "No" number are the keys the service reads to start a call.
        svc.putExtra("Call", true);
        svc.putExtra("No", owner.fragment.selectedContact.number);
        owner.fragment.getActivity().startService(svc);
    }

}
