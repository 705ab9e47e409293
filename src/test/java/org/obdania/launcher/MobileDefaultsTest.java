/*
 * Checks what MobileDefaults.initialize leaves in android-mobile.cfg for several starting files;
 * each run uses a fresh temporary folder.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class MobileDefaultsTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * initialize runs twice, so each expected text also shows that the second run adds nothing.
   */
  private String initialize(String config) throws Exception {
    File dir = temp.newFolder();
    if (config != null) App.write(new File(dir, "android-mobile.cfg"), config);
    MobileDefaults.initialize(dir);
    MobileDefaults.initialize(dir);
    return App.read(new File(dir, "android-mobile.cfg"));
  }

  @Test public void initialize() throws Exception {
    // With no file: dynamic_resolution 1 and compatibility 0 are added, with blank lines between.
    assertEquals("\ndynamic_resolution 1\n\ncompatibility 0\n", initialize(null));
    // auto_gpu 0 keeps dynamic_resolution from being added; compatibility 0 is still added.
    assertEquals("auto_gpu 0\n\ncompatibility 0\n", initialize("auto_gpu 0\n"));
    // An applied preset with compatibility set leaves the file unchanged.
    assertEquals("gpu_preset_applied Mali\ncompatibility 1\n", initialize("gpu_preset_applied Mali\ncompatibility 1\n"));
    // An existing dynamic_resolution is kept as written.
    assertEquals("dynamic_resolution 0\ncompatibility 1\n", initialize("dynamic_resolution 0\ncompatibility 1\n"));
  }
}
