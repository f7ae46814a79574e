/*
 * Stand-in for the Facebook SDK 3 class com.facebook.Response, handed to request callbacks. The app
 * reads none of its members.
 */
package com.facebook;

public class Response {
  Response() {
  }
}
