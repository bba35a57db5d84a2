/*
 * Holds attribute resource IDs as public static int fields that other code reads by class name.
 * The class is abstract and declares no methods, so it is never instantiated and works only as a
 * namespace. Each field is set in the static initializer, which runs the first time any field here
 * is read, because non-final fields are not compile-time constants.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class AttrIds {
  /**
   * Each name ends in the hex digits of its own value, so attr7f0402c2 holds 0x7f0402c2. That is
   * 2130969282 in decimal, which is below Integer.MAX_VALUE, so every value here is positive.
   */
  public static int attr7f0402c2 = 0x7f0402c2;
  public static int attr7f040353 = 0x7f040353;
  public static int attr7f040354 = 0x7f040354;
  public static int attr7f040362 = 0x7f040362;
  public static int attr7f04036a = 0x7f04036a;
  public static int attr7f04036d = 0x7f04036d;
  public static int attr7f040377 = 0x7f040377;
  public static int attr7f04037e = 0x7f04037e;
  public static int attr7f040395 = 0x7f040395;
  public static int attr7f0403a3 = 0x7f0403a3;
  public static int attr7f0403a7 = 0x7f0403a7;
  public static int attr7f0403a9 = 0x7f0403a9;
  public static int attr7f0403ab = 0x7f0403ab;
  public static int attr7f0403ac = 0x7f0403ac;
  public static int attr7f0403ad = 0x7f0403ad;
  public static int attr7f0403b2 = 0x7f0403b2;
  public static int attr7f0403b3 = 0x7f0403b3;
  public static int attr7f0403b5 = 0x7f0403b5;
  public static int attr7f0403b6 = 0x7f0403b6;
  public static int attr7f0403b9 = 0x7f0403b9;
  public static int attr7f0403c9 = 0x7f0403c9;
  public static int attr7f0403da = 0x7f0403da;
  public static int attr7f04046b = 0x7f04046b;
  public static int attr7f040476 = 0x7f040476;
  public static int attr7f0404a5 = 0x7f0404a5;
  public static int attr7f0404c8 = 0x7f0404c8;
  /**
   * Declaration order is unsorted: 0x7f0404c8 comes just before 0x7f040041. Each initializer is an
   * independent literal, so reordering would change no value.
   */
  public static int attr7f040041 = 0x7f040041;
  public static int attr7f0404c9 = 0x7f0404c9;
  public static int attr7f04006b = 0x7f04006b;
  public static int attr7f0404cb = 0x7f0404cb;
  public static int attr7f040091 = 0x7f040091;
  public static int attr7f0404cc = 0x7f0404cc;
  public static int attr7f040092 = 0x7f040092;
  public static int attr7f0404cd = 0x7f0404cd;
  public static int attr7f040094 = 0x7f040094;
  public static int attr7f0404ce = 0x7f0404ce;
  public static int attr7f0400eb = 0x7f0400eb;
  public static int attr7f040536 = 0x7f040536;
  public static int attr7f04010e = 0x7f04010e;
  public static int attr7f040558 = 0x7f040558;
  public static int attr7f04010f = 0x7f04010f;
  public static int attr7f0405e2 = 0x7f0405e2;
  public static int attr7f040110 = 0x7f040110;
  public static int attr7f040111 = 0x7f040111;
  public static int attr7f040123 = 0x7f040123;
  public static int attr7f04012b = 0x7f04012b;
  public static int attr7f04012e = 0x7f04012e;
  public static int attr7f040130 = 0x7f040130;
  public static int attr7f04013e = 0x7f04013e;
  public static int attr7f040140 = 0x7f040140;
  public static int attr7f040141 = 0x7f040141;
  public static int attr7f040145 = 0x7f040145;
  public static int attr7f040147 = 0x7f040147;
  public static int attr7f040189 = 0x7f040189;
  public static int attr7f0401da = 0x7f0401da;
  public static int attr7f0401db = 0x7f0401db;
  public static int attr7f0401dc = 0x7f0401dc;
  public static int attr7f0401e1 = 0x7f0401e1;
  public static int attr7f0402b1 = 0x7f0402b1;
  /**
   * These fields are not final, so they cannot label a switch case or fill an annotation element.
   * An assignment anywhere changes the value that every later reader sees.
   */
  public static int attr7f0402b2 = 0x7f0402b2;
}
