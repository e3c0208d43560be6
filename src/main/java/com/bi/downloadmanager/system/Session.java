/*
 * Describes a session by its id, error message and validity.
 */
package com.bi.downloadmanager.system;

public interface Session {
  String INVALID_SESSION = "-1";

  String getSessionId();

  String getErrorMessage();

  boolean isSessionValid();
}
