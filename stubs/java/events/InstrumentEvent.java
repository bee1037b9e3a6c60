// Stand-in for the host platform's InstrumentEvent.
package events;

import model.Instrument;

public record InstrumentEvent(Instrument instrument) {}
