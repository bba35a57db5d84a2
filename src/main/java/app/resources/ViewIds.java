/*
 * Holds view resource IDs with prefix 0x7f0a as public static int fields of an abstract holder.
 * Because the fields are not final, the class is initialized on the first read of any field. Code
 * comparing a view ID against one of them must use an if test rather than a switch case label.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class ViewIds {
  /**
   * Each value fits in a positive int: 0x7f0a018a is 2131362186, below Integer.MAX_VALUE of
   * 2147483647, so sign handling never comes into play.
   */
  public static int view7f0a018a = 0x7f0a018a;
  public static int view7f0a018b = 0x7f0a018b;
  public static int view7f0a018e = 0x7f0a018e;
  public static int view7f0a0195 = 0x7f0a0195;
  public static int view7f0a0197 = 0x7f0a0197;
  public static int view7f0a019b = 0x7f0a019b;
  public static int view7f0a019e = 0x7f0a019e;
  public static int view7f0a019f = 0x7f0a019f;
  public static int view7f0a01a0 = 0x7f0a01a0;
  public static int view7f0a01a1 = 0x7f0a01a1;
  public static int view7f0a01a2 = 0x7f0a01a2;
  public static int view7f0a01a3 = 0x7f0a01a3;
  public static int view7f0a01a4 = 0x7f0a01a4;
  public static int view7f0a01a5 = 0x7f0a01a5;
  public static int view7f0a01a7 = 0x7f0a01a7;
  public static int view7f0a020e = 0x7f0a020e;
  public static int view7f0a0225 = 0x7f0a0225;
  public static int view7f0a0226 = 0x7f0a0226;
  public static int view7f0a025f = 0x7f0a025f;
  public static int view7f0a0260 = 0x7f0a0260;
  public static int view7f0a0262 = 0x7f0a0262;
  public static int view7f0a0263 = 0x7f0a0263;
  public static int view7f0a0264 = 0x7f0a0264;
  public static int view7f0a0265 = 0x7f0a0265;
  public static int view7f0a0266 = 0x7f0a0266;
  public static int view7f0a0267 = 0x7f0a0267;
  /**
   * From here, entries from the 0x7f0a00xx range mix in with the 0x7f0a02xx range instead of
   * ascending. Each initializer is a plain literal, so this order changes no value.
   */
  public static int view7f0a0084 = 0x7f0a0084;
  public static int view7f0a0273 = 0x7f0a0273;
  public static int view7f0a008f = 0x7f0a008f;
  public static int view7f0a0281 = 0x7f0a0281;
  public static int view7f0a0091 = 0x7f0a0091;
  public static int view7f0a028a = 0x7f0a028a;
  public static int view7f0a009a = 0x7f0a009a;
  public static int view7f0a00a1 = 0x7f0a00a1;
  public static int view7f0a00b1 = 0x7f0a00b1;
  public static int view7f0a00b3 = 0x7f0a00b3;
  public static int view7f0a00b4 = 0x7f0a00b4;
  /**
   * From this entry on, values climb through 0x7f0a01xx, ending at 0x7f0a0189, just under the
   * first entry, 0x7f0a018a.
   */
  public static int view7f0a012b = 0x7f0a012b;
  public static int view7f0a0146 = 0x7f0a0146;
  public static int view7f0a0167 = 0x7f0a0167;
  public static int view7f0a0168 = 0x7f0a0168;
  public static int view7f0a0169 = 0x7f0a0169;
  public static int view7f0a016c = 0x7f0a016c;
  public static int view7f0a016e = 0x7f0a016e;
  public static int view7f0a016f = 0x7f0a016f;
  public static int view7f0a0171 = 0x7f0a0171;
  public static int view7f0a0178 = 0x7f0a0178;
  public static int view7f0a0180 = 0x7f0a0180;
  public static int view7f0a0182 = 0x7f0a0182;
  public static int view7f0a0183 = 0x7f0a0183;
  public static int view7f0a0184 = 0x7f0a0184;
  public static int view7f0a0185 = 0x7f0a0185;
  public static int view7f0a0187 = 0x7f0a0187;
  public static int view7f0a0188 = 0x7f0a0188;
  /**
   * No value repeats, because each name embeds its value and Java allows only one field per name
   * in a class.
   */
  public static int view7f0a0189 = 0x7f0a0189;
}
