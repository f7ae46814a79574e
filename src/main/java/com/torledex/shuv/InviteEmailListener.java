/*
 * Opens an InviteDialog from the email invite option, stores it on the fragment and sets the
 * fragment as dismiss listener so its onDismiss clears the reference.
 */
package com.torledex.shuv;

import android.view.View;

class InviteEmailListener implements View.OnClickListener {
    final ChatFragment fragment;

    InviteEmailListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.emailDialog = new InviteDialog(fragment.getActivity());
        fragment.emailDialog.show();
        fragment.emailDialog.setOnDismissListener(fragment);
    }
}
