package com.torledex.shuv;

public class ShuvBaseActivity extends android.support.v4.app.Fragment {
	
	public void onCompleted() {}
}
