/*
 * Holds drawable resource IDs, all with prefix 0x7f08, as non-final public static int fields whose
 * names end in their own hex values, read by class name from this abstract holder.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class DrawableIds {
  public static int drawable7f08009a = 0x7f08009a;
  public static int drawable7f080115 = 0x7f080115;
  public static int drawable7f080117 = 0x7f080117;
  public static int drawable7f08016b = 0x7f08016b;
  public static int drawable7f08016c = 0x7f08016c;
  public static int drawable7f08016d = 0x7f08016d;
  public static int drawable7f080176 = 0x7f080176;
  public static int drawable7f080179 = 0x7f080179;
  public static int drawable7f08017f = 0x7f08017f;
  public static int drawable7f08018f = 0x7f08018f;
}
