// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
package com.amazon.device.ads;

public enum MRAIDPolicy { AUTO_DETECT, DFP, MOPUB, CUSTOM, NONE }
