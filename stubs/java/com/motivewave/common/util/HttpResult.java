// Stand-in for the host platform's HTTP result.
package com.motivewave.common.util;

public record HttpResult(int status, String content, String url) {
  public int getStatus() { return status; }
  public String getContent() { return content; }
  public String getUrl() { return url; }
  public boolean isSuccess() { return status >= 200 && status < 300; }
}
