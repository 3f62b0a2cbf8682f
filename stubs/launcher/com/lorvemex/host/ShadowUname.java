// Stand-in for the device's kernel identity (uname) under Robolectric, whose Os.uname() answers
// null: libcore's Linux answers with the host's uname (os.name, os.version, os.arch and the
// kernel's version string); the rest of Robolectric's ShadowLinux stays. robolectric.properties
// registers it for every test: the Linux object lives as long as the process.
package com.lorvemex.host;

import android.system.StructUtsname;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowUname extends ShadowLinux {
  @Implementation
  public StructUtsname uname() {
    String version;
    try {
      version = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/version"))).trim();
    } catch (IOException e) {
      version = "";
    }
    return new StructUtsname(System.getProperty("os.name"), "localhost",
        System.getProperty("os.version"), version, System.getProperty("os.arch"));
  }
}
