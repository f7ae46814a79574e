/*
 * Stand-in for the Facebook SDK 3 activity com.facebook.LoginActivity, which the manifest declares.
 * The stand-in Session never starts it; if started, it closes at once.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
