/*
 * How updates run; stored text other than SEQUENTIAL reads as PARALLEL.
 */
package com.bi.downloadmanager.settings;

public enum UpdateProcess {
  PARALLEL,
  SEQUENTIAL
}
