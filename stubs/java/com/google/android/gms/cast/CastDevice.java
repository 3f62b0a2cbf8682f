// Stand-in for the Google Cast SDK's CastDevice (com.google.android.gms.cast): the device a session
// runs on, which is not rebuilt (the SDK reads nothing of it).
package com.google.android.gms.cast;

public class CastDevice {}
