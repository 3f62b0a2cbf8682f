// Stand-in for the Nativo SDK's ad template base type (shrunk name as the app calls it): what the
// app registers to show an ad in.
package net.nativo.sdk.ntvadtype;

public interface a {}
