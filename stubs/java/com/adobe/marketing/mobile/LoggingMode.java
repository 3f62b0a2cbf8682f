// Stand-in for the Adobe Experience Platform Mobile SDK's LoggingMode (com.adobe.marketing.mobile).
package com.adobe.marketing.mobile;

public enum LoggingMode { ERROR, WARNING, DEBUG, VERBOSE }
