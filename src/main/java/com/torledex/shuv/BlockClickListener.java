/*
 * Asks the user to confirm blocking the conversation's contact, and only the yes button goes on,
 * through BlockConfirmListener.
 */
package com.torledex.shuv;

import android.view.View;

class BlockClickListener implements View.OnClickListener {
    final ConversationFragment fragment;

    BlockClickListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View clickedView) {
        // The prompt can't be cancelled, so the user must answer it; the no button has no listener
        // and just closes it.
        new ShuvAlertDialog(fragment.getActivity())
                .setMessage(fragment.getActivity().getString(R.string.block_prompt))
                .setCancelableOption(false)
                .setFirstButton(fragment.getActivity().getString(R.string.no), null)
                .setSecondButton(fragment.getActivity().getString(R.string.yes), new BlockConfirmListener(this))
                .show();
    }
}
