// Stand-in for the Open Measurement SDK (com.iab.omid.library.aktatech): `a_2` is the shrunk
// class the SDK calls for the version (`b`), the same as Omid.b().
package com.iab.omid.library.aktatech;

public final class a_2 {
  private a_2() {}

  public static String b() {
    return Omid.b();
  }
}
