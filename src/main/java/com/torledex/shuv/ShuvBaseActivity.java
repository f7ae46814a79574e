package com.torledex.shuv;

public class ShuvBaseActivity extends a.a.a.a.f {
	
	public void onCompleted() {}
}
