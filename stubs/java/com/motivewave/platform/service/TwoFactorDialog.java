// Stand-in for the host platform's two-factor dialog: prompts on standard output and reads one
// line from the shared reader; an empty line cancels.
package com.motivewave.platform.service;

import com.motivewave.common.Util;
import com.motivewave.common.ui.UIUtil;

public class TwoFactorDialog {
  private String token;

  public TwoFactorDialog(Object window, String info) {}

  public void showAndWait() {
    System.out.println("Two-factor token (empty cancels):");
    token = UIUtil.readLine();
  }

  public boolean isCancelled() { return Util.isBlank(token); }
  public String getToken() { return token; }
}
