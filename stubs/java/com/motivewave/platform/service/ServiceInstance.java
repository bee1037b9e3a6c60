// Stand-in for the host platform's service object: owns the delegate and its settings, drives
// connect and disconnect as the host does, knows the instruments it was handed (search results and
// InstrumentEvents), and records and prints every event the delegate fires.
package com.motivewave.platform.service;

import com.motivewave.platform.common.Enums.InstrumentType;
import com.motivewave.platform.service.srvc.ConnectResult;
import com.motivewave.platform.service.srvc.SearchResult;
import com.motivewave.platform.service.srvc.ServiceDelegate;

import events.InstrumentEvent;

import model.Instrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInstance {
  private final String name;
  private final Object settings;
  private final ServiceDelegate delegate;
  private final Map<String, Instrument> instruments = new ConcurrentHashMap<>();
  public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

  public ServiceInstance(String name, Object settings, ServiceDelegate delegate) {
    this.name = name;
    this.settings = settings;
    this.delegate = delegate;
    if (delegate != null) delegate.service = this;
  }

  public Object getSettings() { return settings; }
  public String getInfo() { return name; }
  public Instrument lookupInstrument(String key) { return instruments.get(key); }

  public void fire(Object event) {
    if (event instanceof InstrumentEvent e) instruments.put(e.instrument().getKey(), e.instrument());
    events.add(event);
    System.out.println("event: " + event);
  }

  public ConnectResult connect(ConnectionInfo info, boolean validateOnly) {
    ConnectResult result = delegate.connect(info, null, validateOnly);
    delegate.setConnected(result.isSuccess() && !validateOnly);
    return result;
  }

  public ConnectResult disconnect() {
    delegate.setConnected(false);
    return delegate.disconnect();
  }

  public SearchResult search(String key, InstrumentType type) {
    SearchResult result = delegate.searchInstruments(key, null, type, null, null);
    for (Object inst : result.instruments()) instruments.put(((Instrument) inst).getKey(), (Instrument) inst);
    return result;
  }

  public void shutdown() {
    ServiceState.shuttingDown = true;
    delegate.shutdown();
    delegate.disconnect();
  }
}
