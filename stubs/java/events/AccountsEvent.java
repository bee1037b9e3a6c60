// Stand-in for the host platform's AccountsEvent.
package events;

import java.util.List;

public record AccountsEvent(List accounts, boolean full) {
  public AccountsEvent(model.Account account) { this(List.of(account), false); }
}
