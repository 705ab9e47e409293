package org.obdania.launcher;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  @Test public void crashHandlerWritesLogAndChainsToEarlierHandler() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> chained = new ArrayList<>();
    // Diagnostics installs its handler once a process, before the first screen; this test is a
    // new process for it, with a platform handler in place so that no crash ends the test JVM.
    Field initialized = Diagnostics.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> chained.add(error));
    try {
      App.launcher();
      RuntimeException crash = new IllegalStateException("test crash");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
      String log = App.read(new java.io.File(App.files("diagnostics"), "launcher-java-crash.log"));
      assertTrue(log, log.contains("java.lang.IllegalStateException: test crash"));
      assertSame(crash, chained.get(0));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }
}
