package com.torledex.shuv;

import android.view.View;

/**
 * Asks for confirmation before blocking the contact. The dialog cannot be dismissed without
 * choosing an answer.
 */
class BlockClickListener implements View.OnClickListener {
    final ChatFragment2 chatFragment;
    final ChatFragment2 fragment;

    BlockClickListener(ChatFragment2 fragment) {
        chatFragment = fragment;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View clickedView) {
        new ShuvAlertDialog(chatFragment.getActivity())
                .setMessage(chatFragment.getActivity().getString(R.string.block_prompt))
                .setCancelableOption(false)
                .setFirstButton(chatFragment.getActivity().getString(R.string.no), null)
                .setSecondButton(chatFragment.getActivity().getString(R.string.yes), new BlockConfirmListener(this))
                .show();
    }
}
