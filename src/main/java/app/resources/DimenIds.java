/*
 * Holds dimension resource IDs as public static int fields in an abstract holder with no methods,
 * reached by class name. Every value shares the prefix 0x7f07, unlike AttrIds with 0x7f04 or
 * ViewIds with 0x7f0a, so a dimension ID here never equals one of theirs.
 */
package app.resources;

/**
 * Resource IDs.
 */
public abstract class DimenIds {
  /**
   * The hex suffix of each name equals its value. Java rejects two fields with one name in a
   * class, so no two dimension IDs here can share a value while that naming holds.
   */
  public static int dimen7f0701e9 = 0x7f0701e9;
  public static int dimen7f07029f = 0x7f07029f;
  public static int dimen7f0702a6 = 0x7f0702a6;
  public static int dimen7f0702a9 = 0x7f0702a9;
  public static int dimen7f07032f = 0x7f07032f;
  public static int dimen7f070330 = 0x7f070330;
  public static int dimen7f070331 = 0x7f070331;
  public static int dimen7f070337 = 0x7f070337;
  public static int dimen7f07033a = 0x7f07033a;
  public static int dimen7f07033f = 0x7f07033f;
  public static int dimen7f070340 = 0x7f070340;
  public static int dimen7f070341 = 0x7f070341;
  public static int dimen7f070342 = 0x7f070342;
  public static int dimen7f070343 = 0x7f070343;
  public static int dimen7f070344 = 0x7f070344;
  public static int dimen7f070345 = 0x7f070345;
  public static int dimen7f070346 = 0x7f070346;
  public static int dimen7f070347 = 0x7f070347;
  public static int dimen7f070348 = 0x7f070348;
  public static int dimen7f07034d = 0x7f07034d;
  public static int dimen7f07034e = 0x7f07034e;
  public static int dimen7f070354 = 0x7f070354;
  public static int dimen7f070355 = 0x7f070355;
  public static int dimen7f070357 = 0x7f070357;
  public static int dimen7f07037d = 0x7f07037d;
  public static int dimen7f07037e = 0x7f07037e;
  /**
   * Entries near 0x7f07005f are interleaved with the 0x7f0703xx range rather than sorted. Lookups
   * go by field name, so the order has no effect on any value.
   */
  public static int dimen7f07005f = 0x7f07005f;
  public static int dimen7f070380 = 0x7f070380;
  public static int dimen7f070060 = 0x7f070060;
  public static int dimen7f070384 = 0x7f070384;
  public static int dimen7f070061 = 0x7f070061;
  public static int dimen7f070385 = 0x7f070385;
  public static int dimen7f070062 = 0x7f070062;
  public static int dimen7f070386 = 0x7f070386;
  public static int dimen7f070063 = 0x7f070063;
  public static int dimen7f070392 = 0x7f070392;
  public static int dimen7f070068 = 0x7f070068;
  public static int dimen7f070393 = 0x7f070393;
  public static int dimen7f070069 = 0x7f070069;
  public static int dimen7f070394 = 0x7f070394;
  public static int dimen7f07006b = 0x7f07006b;
  public static int dimen7f070395 = 0x7f070395;
  public static int dimen7f07006d = 0x7f07006d;
  public static int dimen7f070396 = 0x7f070396;
  public static int dimen7f070070 = 0x7f070070;
  public static int dimen7f0703ab = 0x7f0703ab;
  public static int dimen7f07007a = 0x7f07007a;
  public static int dimen7f0703ad = 0x7f0703ad;
  public static int dimen7f070089 = 0x7f070089;
  public static int dimen7f0703ca = 0x7f0703ca;
  public static int dimen7f07008a = 0x7f07008a;
  public static int dimen7f0703cb = 0x7f0703cb;
  public static int dimen7f070090 = 0x7f070090;
  public static int dimen7f0703cc = 0x7f0703cc;
  /**
   * Reading any field first triggers class initialization. These non-final fields are not constant
   * variables, so they are not inlined into the reading class at compile time.
   */
  public static int dimen7f0700d4 = 0x7f0700d4;
  public static int dimen7f0703ec = 0x7f0703ec;
  public static int dimen7f0700d5 = 0x7f0700d5;
  public static int dimen7f0703f9 = 0x7f0703f9;
  public static int dimen7f0700d8 = 0x7f0700d8;
  public static int dimen7f070406 = 0x7f070406;
  public static int dimen7f0700d9 = 0x7f0700d9;
  public static int dimen7f070407 = 0x7f070407;
  public static int dimen7f0700da = 0x7f0700da;
  public static int dimen7f070408 = 0x7f070408;
  public static int dimen7f0700dd = 0x7f0700dd;
  public static int dimen7f070409 = 0x7f070409;
  public static int dimen7f0700e1 = 0x7f0700e1;
  public static int dimen7f0700e3 = 0x7f0700e3;
  public static int dimen7f070116 = 0x7f070116;
  public static int dimen7f070118 = 0x7f070118;
  public static int dimen7f07011a = 0x7f07011a;
  /**
   * This value can be reassigned at run time because the field is not final. After such a write, a
   * copy saved earlier by a caller and the field itself differ.
   */
  public static int dimen7f07011b = 0x7f07011b;
}
