/*
 * Holds theme resource IDs with prefix 0x7f13 as non-final public static int fields of an abstract
 * holder. The class has no methods or explicit constructor, so its fields are reached by class
 * name.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class ThemeIds {
  /**
   * Three high entries, 0x7f1304e8, 0x7f13050b and 0x7f130513, come before the rest, which then
   * ascend from 0x7f13016b. No value depends on another.
   */
  public static int theme7f1304e8 = 0x7f1304e8;
  public static int theme7f13050b = 0x7f13050b;
  public static int theme7f130513 = 0x7f130513;
  public static int theme7f13016b = 0x7f13016b;
  public static int theme7f1301bb = 0x7f1301bb;
  public static int theme7f130225 = 0x7f130225;
  public static int theme7f13026c = 0x7f13026c;
  public static int theme7f130272 = 0x7f130272;
  public static int theme7f1302a5 = 0x7f1302a5;
  public static int theme7f1302b1 = 0x7f1302b1;
  public static int theme7f1302b9 = 0x7f1302b9;
  public static int theme7f1302c7 = 0x7f1302c7;
  public static int theme7f1303c7 = 0x7f1303c7;
  public static int theme7f1303c8 = 0x7f1303c8;
  public static int theme7f1303c9 = 0x7f1303c9;
  public static int theme7f1303ca = 0x7f1303ca;
  public static int theme7f1303d0 = 0x7f1303d0;
  public static int theme7f1303d1 = 0x7f1303d1;
  public static int theme7f130443 = 0x7f130443;
  public static int theme7f130478 = 0x7f130478;
  public static int theme7f1304a6 = 0x7f1304a6;
  public static int theme7f1304a7 = 0x7f1304a7;
  public static int theme7f1304af = 0x7f1304af;
  public static int theme7f1304bd = 0x7f1304bd;
  public static int theme7f1304c7 = 0x7f1304c7;
  public static int theme7f1304c8 = 0x7f1304c8;
  public static int theme7f1304cb = 0x7f1304cb;
  public static int theme7f1304cf = 0x7f1304cf;
  /**
   * The largest value in the ascending run, 0x7f1304d0, still lies below the first entry,
   * 0x7f1304e8.
   */
  public static int theme7f1304d0 = 0x7f1304d0;
}
