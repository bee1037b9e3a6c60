// Stand-in for the host platform's instrument search result.
package com.motivewave.platform.service.srvc;

import java.util.List;

public record SearchResult(List instruments) {
  public SearchResult() { this(List.of()); }
}
