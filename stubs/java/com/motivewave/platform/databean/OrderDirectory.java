// Stand-in for the host platform's order directory: position tags.
package com.motivewave.platform.databean;

import model.Position;

public class OrderDirectory {
  public static String genPosTag(Position pos) { return "POS:" + pos.getId(); }
}
