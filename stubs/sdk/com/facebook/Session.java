/*
 * Stand-in for the Facebook SDK 3 class com.facebook.Session. There is no Facebook here: opening
 * signs in the local user described in a settings file (the file named by the system property
 * stub.facebook.user, else stubs/facebook-user.properties in the working directory); its
 * access_token becomes the session's token and its other keys are the user's Graph fields.
 * Only the members the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Session {
  private static Session activeSession;

  private SessionState state = SessionState.CREATED;
  final List<String> permissions = new ArrayList<String>();
  final Properties user = new Properties();

  public static Session getActiveSession() {
    return activeSession;
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  /**
   * Opening again is not refused here, while the SDK throws for a session past CREATED.
   */
  public void openForRead(OpenRequest request) {
    Exception exception = null;
    try {
      Reader in = new InputStreamReader(new FileInputStream(
          System.getProperty("stub.facebook.user", "stubs/facebook-user.properties")), "UTF-8");
      try {
        user.load(in);
      } finally {
        in.close();
      }
      permissions.addAll(request.permissions);
      state = SessionState.OPENED;
    } catch (IOException e) {
      exception = e;
      state = SessionState.CLOSED_LOGIN_FAILED;
    }
    // As the SDK does, the callback hears of the new state through the main thread's queue.
    final StatusCallback callback = request.callback;
    final SessionState newState = state;
    final Exception error = exception;
    // Only the final state is reported; the SDK reports OPENING first.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.call(Session.this, newState, error);
      }
    });
  }

  // No login activity is ever started by this session, so no result is its own.
  public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
    return false;
  }

  public boolean isOpened() {
    return state == SessionState.OPENED;
  }

  public String getAccessToken() {
    return isOpened() ? user.getProperty("access_token") : null;
  }

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class OpenRequest {
    final List<String> permissions = new ArrayList<String>();
    StatusCallback callback;

    public OpenRequest(Activity activity) {
    }

    public OpenRequest setPermissions(String... permissions) {
      this.permissions.addAll(Arrays.asList(permissions));
      return this;
    }

    public OpenRequest setCallback(StatusCallback statusCallback) {
      this.callback = statusCallback;
      return this;
    }
  }

  public static class Builder {
    public Builder(Context context) {
    }

    public Session build() {
      return new Session();
    }
  }
}
