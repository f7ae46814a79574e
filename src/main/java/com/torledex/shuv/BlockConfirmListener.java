/*
 * Runs once the block prompt is confirmed: it shows a please-wait dialog, then starts
 * BlockContactTask with this listener and that dialog.
 */
package com.torledex.shuv;

import android.view.View;

class BlockConfirmListener implements View.OnClickListener {
    final BlockClickListener parent;

    BlockConfirmListener(BlockClickListener listener) {
        parent = listener;
    }

    @Override
    public void onClick(View clickedView) {
        ShuvProgressDialog progress = new ShuvProgressDialog(parent.fragment.getActivity());
        progress.setMessage(parent.fragment.getString(R.string.please_wait));
        progress.show();
        new BlockContactTask(this, progress).execute();
    }
}
