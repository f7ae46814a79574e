package com.torledex.shuv;

import android.view.View;

class BackStackListener implements a.a.a.a.r {

    final UserData fragment;

    BackStackListener(UserData fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void a()
    {
        // With no child fragments left, the library shows again and the adapter is rebuilt so it
        // picks up changes made by the child.
        if (fragment.getChildFragmentManager().c() == 0)
        {
            fragment.defaultContent.setVisibility(View.VISIBLE);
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
