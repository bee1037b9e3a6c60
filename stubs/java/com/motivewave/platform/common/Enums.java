// Stand-in for the host platform's enums: the values this project names.
package com.motivewave.platform.common;

public class Enums {
  public enum InstrumentType { FUTURE, INDEX, STOCK, CASH, OPTION, SYNTHETIC, UNKNOWN }
  public enum OptionType { CALL, PUT }
  public enum OrderStatus { WORKING, FILLED, CANCELED, REJECTED }
}
