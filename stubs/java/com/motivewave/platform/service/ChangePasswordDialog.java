// Stand-in for the host platform's change-password dialog: prompts on standard output and reads
// one line from the shared reader; an empty line cancels.
package com.motivewave.platform.service;

import com.motivewave.common.Util;
import com.motivewave.common.ui.UIUtil;

public class ChangePasswordDialog {
  private final String userName;
  private String newPassword;

  public ChangePasswordDialog(Object window, String info, String userName, String password, String titleKey) {
    this.userName = userName;
  }

  public void showAndWait() {
    System.out.println("Password of " + userName + " expired. New password (empty cancels):");
    newPassword = UIUtil.readLine();
  }

  public boolean isCancelled() { return Util.isBlank(newPassword); }
  public String getNewPassword() { return newPassword; }
}
