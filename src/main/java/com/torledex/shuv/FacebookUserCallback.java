/*
 * Second step of the Facebook sign-up chain: when the profile request completes, shows a wait
 * dialog over the Login screen and starts ProfilePictureTask, which later dismisses that dialog.
 */
package com.torledex.shuv;

import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

class FacebookUserCallback implements GraphUserCallback {
  private final Session session;
  /**
   * Package-visible so ProfilePictureTask can reach the Login activity through it.
   */
  final FacebookSessionCallback sessionCallback;

  FacebookUserCallback(FacebookSessionCallback sessionCallback, Session session) {
    this.sessionCallback = sessionCallback;
    this.session = session;
  }

  @Override
  public void onCompleted(GraphUser user, Response response) {
    // Setup progress dialog
    ShuvProgressDialog progressDialog = new ShuvProgressDialog(sessionCallback.login);
    progressDialog.setMessage(sessionCallback.login.getString(R.string.please_wait));
    progressDialog.show();

    // Download profile picture
    new ProfilePictureTask(this, session, progressDialog, user).execute();
  }
}
