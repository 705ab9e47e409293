package org.obdania.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's "touch controls always on" option: force_touch in android-mobile.cfg, which the
 * engine reads at start to keep the on-screen controls while a controller is connected.
 */
final class TouchControlsPreference {
    static String label() {
        return Language.english() ? "Always show touch controls" : "Всегда показывать сенсорное управление";
    }

    /**
     * Appends the checkbox to the launcher's column. A toggle rewrites only the force_touch line,
     * keeping the other lines in their order, then runs stopGame so the choice applies on the
     * next launch.
     */
    static void add(Activity activity, LinearLayout root, Runnable stopGame) {
        File config = new File(activity.getFilesDir(), "android-mobile.cfg");
        CheckBox box = new CheckBox(activity);
        box.setText(label());
        box.setTextColor(Color.rgb(224, 215, 185));
        try {
            if (config.isFile()) for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && parts[0].equals("force_touch")) box.setChecked(parts[1].equals("1"));
            }
        } catch (IOException ignored) {
        }
        root.addView(box);
        box.setOnCheckedChangeListener((view, checked) -> {
            try {
                List<String> text = config.isFile()
                        ? Files.readAllLines(config.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
                String setting = "force_touch " + (checked ? "1" : "0");
                boolean found = false;
                for (int i = 0; i < text.size(); i++) {
                    if (text.get(i).trim().split("\\s+", 2)[0].equals("force_touch")) {
                        text.set(i, setting);
                        found = true;
                    }
                }
                if (!found) text.add(setting);
                // Written beside the config and moved over it, as GraphicsOptions saves.
                Path tmp = new File(activity.getFilesDir(), "android-mobile.cfg.tmp").toPath();
                Files.write(tmp, (String.join("\n", text) + "\n").getBytes(StandardCharsets.UTF_8));
                Files.move(tmp, config.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                stopGame.run();
            } catch (IOException error) {
                Toast.makeText(activity, (Language.english() ? "Could not save: " : "Не удалось сохранить: ")
                        + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
