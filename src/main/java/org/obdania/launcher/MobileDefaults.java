/*
 * Seeds android-mobile.cfg with dynamic_resolution 1 and compatibility 0 when they are not set,
 * creating the file if it is missing.
 */
package org.obdania.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

final class MobileDefaults {
    static void initialize(File filesDir) throws IOException {
        File config = new File(filesDir, "android-mobile.cfg");
        String text = config.isFile() ? new String(Files.readAllBytes(
                config.toPath()), StandardCharsets.UTF_8) : "";
        // Dynamic resolution is added only when no line is exactly auto_gpu 0 and the text holds
        // neither a preset marker nor a dynamic_resolution entry followed by a space. Lines
        // starting with dynamic_resolution in any other form are removed first.
        if (!text.matches("(?s).*(?m)^auto_gpu 0\\s*$.*") &&
                !text.contains("gpu_preset_applied ") &&
                !text.contains("dynamic_resolution ")) {
            text = text.replaceAll(
                    "(?m)^dynamic_resolution[^\\r\\n]*\\r?\\n?", "");
            text += "\ndynamic_resolution 1\n";
            Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        if (config.exists()) {
            for (String line : Files.readAllLines(config.toPath(),
                    StandardCharsets.UTF_8)) {
                // Only a two-token compatibility line counts as set; otherwise compatibility 0 is
                // appended.
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals("compatibility"))
                    return;
            }
        }
        Files.write(config.toPath(), "\ncompatibility 0\n".getBytes(
                StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }
}
