// Stand-in for the Nativo SDK's ad-type constants (shrunk name as the app calls it).
package net.nativo.sdk.ntvconstant;

public enum a {
  AD_TYPE_NATIVE
}
