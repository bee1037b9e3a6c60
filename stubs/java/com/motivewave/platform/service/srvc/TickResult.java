// Stand-in for the host platform's time and sales result.
package com.motivewave.platform.service.srvc;

import java.util.List;

public record TickResult(List ticks, String error) {
  public TickResult() { this(List.of(), null); }
  public TickResult(String error) { this(List.of(), error); }
  public TickResult(List ticks) { this(ticks, null); }
}
