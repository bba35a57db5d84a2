/*
 * Holds six string resource IDs with prefix 0x7f06 as non-final public static int fields read by
 * class name.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class StringIds {
  public static int string7f060059 = 0x7f060059;
  public static int string7f060375 = 0x7f060375;
  public static int string7f06038e = 0x7f06038e;
  public static int string7f0603a9 = 0x7f0603a9;
  public static int string7f0603aa = 0x7f0603aa;
  public static int string7f0603ad = 0x7f0603ad;
}
