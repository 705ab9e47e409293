/*
 * Checks that GraphicsOptions.preset fills a settings map from two flags and a GPU family name,
 * and that markManual records the family only when it is non-empty and auto_gpu is not "0".
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class GraphicsOptionsTest {
  @Test public void preset() {
    Map<String, String> values = new HashMap<>();
    // With flags false and true and family "PowerVr": resolution 0.35, compatibility 1, foliage
    // on, and the family recorded.
    GraphicsOptions.preset(values, false, true, "PowerVr");
    assertEquals("0.35", values.get("resolution"));
    assertEquals("1", values.get("compatibility"));
    assertEquals("on", values.get("foliage"));
    assertEquals("PowerVr", values.get("gpu_preset_applied"));
    // Called again on the same map, the values are overwritten, and the empty family removes the
    // gpu_preset_applied left by the first call.
    GraphicsOptions.preset(values, true, false, "");
    assertEquals("0.5", values.get("resolution"));
    assertEquals("0", values.get("compatibility"));
    assertEquals("1", values.get("simple_lighting"));
    assertEquals("off", values.get("foliage"));
    assertFalse(values.containsKey("gpu_preset_applied"));
  }

  @Test public void markManual() {
    Map<String, String> values = new HashMap<>();
    GraphicsOptions.markManual(values, "");
    assertFalse(values.containsKey("gpu_preset_applied"));
    GraphicsOptions.markManual(values, "Adreno");
    assertEquals("Adreno", values.get("gpu_preset_applied"));
    values.clear();
    // auto_gpu set to "0" stops markManual from recording the family.
    values.put("auto_gpu", "0");
    GraphicsOptions.markManual(values, "Mali");
    assertFalse(values.containsKey("gpu_preset_applied"));
  }
}
