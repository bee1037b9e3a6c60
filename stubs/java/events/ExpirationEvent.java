// Stand-in for the host platform's ExpirationEvent.
package events;

import java.util.Date;

public record ExpirationEvent(String key, Date expiration) {}
