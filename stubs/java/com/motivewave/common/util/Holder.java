// Stand-in for the host platform's value holder.
package com.motivewave.common.util;

public class Holder {
  private volatile Object value;

  public void set(Object value) { this.value = value; }
  public Object get() { return value; }
}
