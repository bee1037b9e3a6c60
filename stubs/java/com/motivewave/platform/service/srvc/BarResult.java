// Stand-in for the host platform's bar request result.
package com.motivewave.platform.service.srvc;

import java.util.List;

public record BarResult(List bars, String error) {
  public BarResult() { this(List.of(), null); }
  public BarResult(String error) { this(List.of(), error); }
  public BarResult(List bars) { this(bars, null); }
}
