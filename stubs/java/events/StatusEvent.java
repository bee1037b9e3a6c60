// Stand-in for the host platform's StatusEvent.
package events;

public record StatusEvent(String status) {}
