// Stand-in for the host platform's PositionsEvent.
package events;

import java.util.List;

public record PositionsEvent(List positions, boolean full) {}
