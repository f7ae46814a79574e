/*
 * Stand-in for the Facebook SDK 3 class com.facebook.Request: only the Graph "/me" request, answered
 * from the signed-in user of the stand-in Session. As on Facebook, the e-mail field is there only
 * when the session was granted the "email" permission. Only the members the app calls.
 */
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
  private final Session session;
  private final GraphUserCallback callback;

  private Request(Session session, GraphUserCallback callback) {
    this.session = session;
    this.callback = callback;
  }

  public static Request newMeRequest(Session session, GraphUserCallback callback) {
    return new Request(session, callback);
  }

  public void executeAsync() {
    new AsyncTask<Void, Void, GraphUser>() {
      @Override
      protected GraphUser doInBackground(Void... args) {
        final Map<String, Object> fields = new HashMap<String, Object>();
        for (String name : session.user.stringPropertyNames()) {
          fields.put(name, session.user.getProperty(name));
        }
        fields.remove("access_token");
        if (!session.permissions.contains("email")) {
          fields.remove("email");
        }
        return new GraphUser() {
          @Override
          public String getFirstName() {
            return (String) fields.get("first_name");
          }

          @Override
          public String getLastName() {
            return (String) fields.get("last_name");
          }

          @Override
          public Object getProperty(String propertyName) {
            return fields.get(propertyName);
          }
        };
      }

      @Override
      protected void onPostExecute(GraphUser user) {
        // A user is always passed, even for an unopened session, where the SDK gives null with an
        // error.
        callback.onCompleted(user, new Response());
      }
    }.execute();
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }
}
