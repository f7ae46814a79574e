/*
 * Stand-in for the Facebook SDK 3 interface com.facebook.model.GraphUser (with the getProperty of
 * its parent GraphObject): only the members the app calls.
 */
package com.facebook.model;

public interface GraphUser {
  String getFirstName();

  String getLastName();

  Object getProperty(String propertyName);
}
