/*
 * Support fragment base whose onCompleted hook does nothing unless a subclass overrides it.
 */
package com.torledex.shuv;

public class ShuvBaseFragment extends android.support.v4.app.Fragment {
	
	public void onCompleted() {}
}
