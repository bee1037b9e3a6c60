// Stand-in for the host platform's checked exception.
package com.motivewave.common;

public class MWException extends Exception {
  public MWException(String message) { super(message); }
}
