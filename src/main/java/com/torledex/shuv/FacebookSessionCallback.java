/*
 * Starts the current-user profile request once the session reports itself open, handing this
 * callback and the session to FacebookUserCallback.
 */
package com.torledex.shuv;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

class FacebookSessionCallback implements StatusCallback {
  final Login login;

  FacebookSessionCallback(Login login) {
    this.login = login;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // Other states, and any reported exception, are ignored.
    if (session.isOpened()) {
      Request.newMeRequest(session, new FacebookUserCallback(this, session)).executeAsync();
    }
  }
}
