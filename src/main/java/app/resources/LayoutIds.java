/*
 * Holds three layout resource IDs with prefix 0x7f0b, read by class name.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class LayoutIds {
  public static int layout7f0b0002 = 0x7f0b0002;
  public static int layout7f0b002d = 0x7f0b002d;
  public static int layout7f0b0039 = 0x7f0b0039;
}
