/*
 * Keeps the owning fragment's default content in step with its child back stack: shown, with the
 * list rebuilt, once the stack is empty, and hidden while any child fragment is on it.
 */
package com.torledex.shuv;

import android.view.View;

class BackStackListener implements android.support.v4.app.FragmentManager.OnBackStackChangedListener {

    final UserData fragment;

    BackStackListener(UserData fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onBackStackChanged()
    {
        if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0)
        {
            fragment.defaultContent.setVisibility(View.VISIBLE);
            // Saved on the fragment so a recreated view can restore the same visibility.
            fragment.contentVisibility = View.VISIBLE;

            fragment.list.setAdapter(fragment.buildAdapter());
        }
        else
        {
            fragment.defaultContent.setVisibility(View.INVISIBLE);
            fragment.contentVisibility = View.INVISIBLE;
        }
    }
}
