/*
 * Stand-in for the Facebook SDK 3 enum com.facebook.SessionState: the states the stand-in Session
 * goes through.
 */
package com.facebook;

public enum SessionState {
  CREATED,
  OPENED,
  CLOSED_LOGIN_FAILED
}
