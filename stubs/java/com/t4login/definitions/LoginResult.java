// Stand-in for the broker's Java API: the outcome of a sign-in.
package com.t4login.definitions;

public enum LoginResult { Success, PasswordExpired, InvalidUserOrPassword, InvalidTwoFactorToken }
