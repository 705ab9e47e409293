/*
 * Checks three static checks in GpuFallback using hand-built inputs. The first spots a GPU
 * scheduler stall in logcat text. The second pulls a backtrace out of a crash report, given either
 * as text or as protobuf-encoded tombstone bytes. The third decides whether a backtrace points at
 * the graphics driver. The helpers varint and message write protobuf wire format, so backtrace can
 * be tested without a real crash dump. Each test passes one positive case, then changes one input
 * at a time to show each condition the answer depends on.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GpuFallbackTest {
  /**
   * The logcat line that must come before the retries: without it, three retries from the same pid
   * are not a stall.
   */
  private static final String MARKER = "12-16 10:00:00.000  4242  4250 E mali: cmarp_handle_cmar_signals_in_backend\n";

  /**
   * The second is put after a literal "0", so only single digits keep the timestamp well formed.
   */
  private static String retry(int pid, int second) {
    return "12-16 10:00:0" + second + ".000  " + pid + "  4250 E mali: issue_work() failed, scheduling resubmission in 500 ms\n";
  }

  @Test public void schedulerStall() {
    // Three retries at seconds 1, 2 and 3 after the marker, all from pid 4242, count only when the
    // backend is "Vulkan" and the pid matches.
    String three = MARKER + retry(4242, 1) + retry(4242, 2) + retry(4242, 3);
    assertTrue(GpuFallback.schedulerStall("Vulkan", 4242, three));
    assertFalse(GpuFallback.schedulerStall("OpenGL", 4242, three));
    assertFalse(GpuFallback.schedulerStall("Vulkan", 4243, three));
    // Two of the three retries share second 1, and the test expects that not to reach a stall.
    assertFalse(GpuFallback.schedulerStall("Vulkan", 4242, MARKER + retry(4242, 1) + retry(4242, 1) + retry(4242, 2)));
    // The third retry comes from pid 999, leaving only two for 4242.
    assertFalse(GpuFallback.schedulerStall("Vulkan", 4242, MARKER + retry(4242, 1) + retry(4242, 2) + retry(999, 3)));
    assertFalse(GpuFallback.schedulerStall("Vulkan", 4242, retry(4242, 1) + retry(4242, 2) + retry(4242, 3)));
  }

  /**
   * Protobuf base-128 varint, low 7 bits first, with the high bit set on every byte but the last;
   * for example 1700 becomes 0xA4 (36 | 0x80) then 0x0D (13).
   */
  private static void varint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7FL) != 0) { out.write((int) (value & 0x7F) | 0x80); value >>>= 7; }
    out.write((int) value);
  }

  /**
   * Takes pairs of field number and value. A String or byte[] is written as length-delimited (wire
   * type 2), and anything else must be a Number written as a varint (wire type 0). Nested messages
   * go in as byte[], and field 16 with type 2 gets the two-byte key 0x82 0x01.
   */
  private static byte[] message(Object... fields) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i += 2) {
      int id = (Integer) fields[i];
      Object value = fields[i + 1];
      byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : value instanceof byte[] ? (byte[]) value : null;
      varint(out, (long) id << 3 | (data == null ? 0 : 2));
      if (data == null) varint(out, ((Number) value).longValue());
      else { varint(out, data.length); out.write(data, 0, data.length); }
    }
    return out.toByteArray();
  }

  @Test public void backtrace() {
    String text = "pid: 4242\nbacktrace:\n      #00 pc 0001 /vendor/lib64/libvulkan_mali.so\n";
    // A text tombstone for the asked pid is expected back whole.
    assertEquals(text, GpuFallback.backtrace(text.getBytes(StandardCharsets.UTF_8), 4242));
    // Each field 4 is one frame, with field 6 as the function name and field 4 as the library
    // path; backtrace numbers them #00, #01 in order.
    byte[] frames = message(4, message(6, "vkQueueSubmit", 4, "/vendor/lib64/hw/vulkan.mali.so"),
        4, message(6, "main", 4, "/system/bin/app_process64"));
    // Field 5 holds the asked pid, and field 16 holds a message whose field 1 equals field 6
    // (1700) and whose field 2 carries the frames.
    byte[] tombstone = message(5, 4242, 6, 1700, 16, message(1, 1700, 2, frames));
    assertEquals("#00 vkQueueSubmit (/vendor/lib64/hw/vulkan.mali.so)\n#01 main (/system/bin/app_process64)\n",
        GpuFallback.backtrace(tombstone, 4242));
    // A different pid yields an empty string.
    assertEquals("", GpuFallback.backtrace(tombstone, 4243));
    // The inner field 1 (1701) no longer matches field 6 (1700), so no frames are taken.
    assertEquals("", GpuFallback.backtrace(message(5, 4242, 6, 1700, 16, message(1, 1701, 2, frames)), 4242));
    // A tombstone cut short by three bytes gives an empty string rather than a partial trace or an
    // exception.
    assertEquals("", GpuFallback.backtrace(Arrays.copyOf(tombstone, tombstone.length - 3), 4242));
  }

  @Test public void driverCrash() {
    // Frame #03 lies in a vendor Mali GLES library; frame #00 is libc.
    String trace = "#00 pc 0001 /system/lib64/libc.so\n  #03 pc 0002 /vendor/lib64/egl/libGLES_mali.so\n";
    // The positive case has its second and fourth arguments equal, its third and fifth equal, and
    // 5 last; each case below changes one of these or the trace.
    assertTrue(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4242, 1000, 5, trace));
    assertFalse(GpuFallback.driverCrash("OpenGL", 4242, 1000, 4242, 1000, 5, trace));
    assertFalse(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4243, 1000, 5, trace));
    assertFalse(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4242, 999, 5, trace));
    assertFalse(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4242, 1000, 4, trace));
    // A vendor library that appears only at frame #16 is not accepted.
    assertFalse(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4242, 1000, 5, "#16 pc 0002 /vendor/lib64/libvulkan.so\n"));
    assertFalse(GpuFallback.driverCrash("Vulkan", 4242, 1000, 4242, 1000, 5, "#00 pc 0001 /system/lib64/libc.so\n"));
  }
}
