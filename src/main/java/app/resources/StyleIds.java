/*
 * Holds style resource IDs, all with prefix 0x7f12, as public static int fields of an abstract
 * holder. The fields are set when the class is first initialized and, being non-final, cannot
 * serve as switch case labels.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class StyleIds {
  /**
   * The first four entries, 0x7f120124 through 0x7f120142, sit ahead of 0x7f120022. The order is
   * unsorted but has no effect on any value.
   */
  public static int style7f120124 = 0x7f120124;
  public static int style7f120125 = 0x7f120125;
  public static int style7f120132 = 0x7f120132;
  public static int style7f120142 = 0x7f120142;
  public static int style7f120022 = 0x7f120022;
  public static int style7f120050 = 0x7f120050;
  public static int style7f120051 = 0x7f120051;
  public static int style7f120052 = 0x7f120052;
  public static int style7f120054 = 0x7f120054;
  public static int style7f12006a = 0x7f12006a;
  public static int style7f1200b2 = 0x7f1200b2;
  public static int style7f1200ba = 0x7f1200ba;
  public static int style7f1200be = 0x7f1200be;
  public static int style7f1200ee = 0x7f1200ee;
  public static int style7f1200f9 = 0x7f1200f9;
  public static int style7f1200fa = 0x7f1200fa;
  public static int style7f1200fb = 0x7f1200fb;
  public static int style7f1200fc = 0x7f1200fc;
  public static int style7f1200fd = 0x7f1200fd;
  public static int style7f1200fe = 0x7f1200fe;
  public static int style7f120109 = 0x7f120109;
  public static int style7f12010a = 0x7f12010a;
  public static int style7f12010f = 0x7f12010f;
  public static int style7f120110 = 0x7f120110;
  public static int style7f120118 = 0x7f120118;
  public static int style7f12011f = 0x7f12011f;
  public static int style7f120120 = 0x7f120120;
  public static int style7f120121 = 0x7f120121;
  public static int style7f120122 = 0x7f120122;
  /**
   * style7f120123 holds 0x7f120123, one below style7f120124 at the top, since each name mirrors
   * its value.
   */
  public static int style7f120123 = 0x7f120123;
}
