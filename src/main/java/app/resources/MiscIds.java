/*
 * Holds resource IDs with prefix 0x7f0d as non-final public static int fields in an abstract
 * holder, each name ending in the hex digits of its own value.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class MiscIds {
  public static int misc7f0d001f = 0x7f0d001f;
  public static int misc7f0d0020 = 0x7f0d0020;
  public static int misc7f0d002b = 0x7f0d002b;
  public static int misc7f0d002c = 0x7f0d002c;
  public static int misc7f0d002d = 0x7f0d002d;
  public static int misc7f0d0041 = 0x7f0d0041;
  public static int misc7f0d0042 = 0x7f0d0042;
  public static int misc7f0d0049 = 0x7f0d0049;
  public static int misc7f0d004a = 0x7f0d004a;
  public static int misc7f0d004b = 0x7f0d004b;
  public static int misc7f0d004d = 0x7f0d004d;
  public static int misc7f0d004e = 0x7f0d004e;
  public static int misc7f0d004f = 0x7f0d004f;
  public static int misc7f0d0060 = 0x7f0d0060;
  public static int misc7f0d0061 = 0x7f0d0061;
  public static int misc7f0d0062 = 0x7f0d0062;
  public static int misc7f0d0064 = 0x7f0d0064;
  public static int misc7f0d0066 = 0x7f0d0066;
  public static int misc7f0d0069 = 0x7f0d0069;
  public static int misc7f0d006a = 0x7f0d006a;
  public static int misc7f0d006f = 0x7f0d006f;
  /**
   * Entries here run in ascending order from 0x7f0d001f to 0x7f0d0070. Each value stands alone, so
   * reordering would change none of them.
   */
  public static int misc7f0d0070 = 0x7f0d0070;
}
