/*
 * Hides the conversation's own content while any child fragment is on its back stack, and shows it
 * again once the stack is empty.
 */
package com.torledex.shuv;

import android.view.View;

class ChildStackListener implements android.support.v4.app.FragmentManager.OnBackStackChangedListener {
    final ConversationFragment chatFragment;

    ChildStackListener(ConversationFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public void onBackStackChanged() {
        if (chatFragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            chatFragment.defaultContainer.setVisibility(View.VISIBLE);
            // The state is also stored in childVisibility, so onCreateView can apply it when the
            // view is rebuilt.
            chatFragment.childVisibility = View.VISIBLE;
        } else {
            chatFragment.defaultContainer.setVisibility(View.INVISIBLE);
            chatFragment.childVisibility = View.INVISIBLE;
        }
    }
}
