// Stand-in for the host platform's HTTP helper: a real GET with the params URL-encoded in the query.
package com.motivewave.common.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

public class HttpUtil {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  public static HttpResult get(String url, Map<String, String> headers, Map<String, String> params, int timeoutMs) {
    StringJoiner query = new StringJoiner("&");
    if (params != null) params.forEach((k, v) -> query.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
    String full = query.length() == 0 ? url : url + "?" + query;
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(full)).timeout(Duration.ofMillis(timeoutMs)).GET();
    if (headers != null) headers.forEach(req::header);
    try {
      HttpResponse<String> resp = CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofString());
      return new HttpResult(resp.statusCode(), resp.body(), full);
    } catch (Exception e) {
      return new HttpResult(0, e.toString(), full);
    }
  }
}
