/*
 * Retry action for a failed image send. It disables VoIP on the service instance, then starts
 * ShuvService with VoiplessCall, the selected contact's number, and an ImageHeader string built
 * from the fragment's prefix and account info.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

// Main UI thread
class VoiplessCallListener implements View.OnClickListener {
    VoiplessCallListener(CallEventReceiver callEventReceiver) {
        this.receiver = callEventReceiver;
    }
    final CallEventReceiver receiver;

    public void onClick(View v)
    {
        // VoIP is disabled before the request is sent; the service turns it back on when the
        // picture call ends.
        ShuvService.getInstance().setVoipDisabled(true);
        try {
            Intent svc = new Intent(receiver.fragment.getActivity(), ShuvService.class);
            svc.putExtra("VoiplessCall", true);
            svc.putExtra("No", receiver.fragment.selectedContact.number);
            // The fields are joined by '|' in the order prefix, m_fn, licensed as an integer, then
            // id. For example, P, X, 1 and 7 give "P|X|1|7".
            svc.putExtra("ImageHeader", String.format("%s|%s|%d|%s", receiver.fragment.headerPrefix,
                    receiver.fragment.accountInfo.getString("m_fn"),
                    receiver.fragment.accountInfo.getInt("licensed"),
                    receiver.fragment.accountInfo.getString("id")));
            receiver.fragment.getActivity().startService(svc);
        } catch (Exception e) {
            // Any exception while building the intent is rethrown unchecked. VoIP stays disabled
            // in that case, because the flag was set first.
            throw new RuntimeException(e);
        }
    }
}
