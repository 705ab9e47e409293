/*
 * Builds and runs a dialog that edits graphics settings stored as key-value lines in
 * android-mobile.cfg under the app files directory. show loads the file into one shared ordered
 * map and reads a GPU profile text to pick preset flags and a detected GPU name. It then wires
 * checkboxes, a seek bar and spinners built by chooser to write into that map. Each change runs
 * save, which rewrites the whole file; the manual-tuning controls go through manualSave, which
 * first records the detected GPU through markManual. preset fills the automatic values and is used
 * by the auto checkbox and the reset button.
 */
package org.obdania.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class GraphicsOptions {
    /**
     * A missing auto_gpu key counts as automatic mode. With any value but "0" and a detected GPU
     * name, the name is stored under gpu_preset_applied; an empty name changes nothing.
     */
    static void markManual(Map<String, String> values, String detected) {
        if (!"0".equals(values.get("auto_gpu")) && !detected.isEmpty())
            values.put("gpu_preset_applied", detected);
    }

    /**
     * Overwrites nine keys with automatic values. PowerVR gets resolution 0.35 and compatibility
     * 1, Mali or Xclipse (riskyGpu) get simple lighting and foliage off, and the other keys are
     * the same for every GPU. Example: riskyGpu false and powerVr true give resolution 0.35,
     * compatibility 1, simple_lighting 0 and foliage on.
     */
    static void preset(Map<String, String> values, boolean riskyGpu,
                       boolean powerVr, String detected) {
        values.put("auto_gpu", "1");
        values.put("dynamic_resolution", "1");
        values.put("resolution", powerVr ? "0.35" : "0.5");
        values.put("compatibility", powerVr ? "1" : "0");
        values.put("simple_lighting", riskyGpu ? "1" : "0");
        values.put("foliage", riskyGpu ? "off" : "on");
        values.put("npc_skinning", "auto");
        values.put("alpha_blending", "1");
        values.put("draw_call_limit", "0");
        // An empty detected name leaves no stale gpu_preset_applied entry.
        if (detected.isEmpty()) values.remove("gpu_preset_applied");
        else values.put("gpu_preset_applied", detected);
    }

    static void show(Activity activity) {
        File config = new File(activity.getFilesDir(), "android-mobile.cfg");
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        try {
            // Each line splits at the first whitespace run, so values may contain spaces. Comment
            // and one-word lines are skipped and are dropped on save. A missing file leaves the
            // map empty; a byte that isn't UTF-8 is replaced, so the other lines are still kept.
            // LinkedHashMap keeps file order on save.
            for (String line : new String(java.nio.file.Files.readAllBytes(
                    config.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).split("\\R")) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && !parts[0].startsWith("#"))
                    values.put(parts[0], parts[1]);
            }
        } catch (IOException ignored) {
        }
        // A missing profile file leaves gpu empty, so no GPU is detected and both flags stay
        // false.
        String gpu = "";
        try {
            gpu = new String(java.nio.file.Files.readAllBytes(new File(
                    activity.getFilesDir(),
                    "android-gpu-profile.txt").toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT);
        } catch (IOException ignored) {
        }
        final boolean riskyGpu = gpu.contains("mali") || gpu.contains("xclipse");
        final boolean powerVr = gpu.contains("powervr");
        // Xclipse is checked before Mali, so a profile that mentions both names yields Xclipse;
        // both names set riskyGpu.
        final String detectedGpu = gpu.contains("xclipse") ? "Xclipse" :
                gpu.contains("mali") ? "Mali" : powerVr ? "PowerVr" :
                gpu.contains("adreno") ? "Adreno" : "";
        ScrollView scroll = new ScrollView(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(35, 15, 35, 15);
        scroll.addView(panel);
        final TextView warning = new TextView(activity);
        warning.setTextColor(0xFFFFC45A);
        warning.setText("⚠ На вашем устройстве это может снизить FPS");
        warning.setVisibility(View.GONE);
        CheckBox auto = new CheckBox(activity);
        auto.setText("Автоматическая оптимизация (На основе вашего GPU)");
        // The checked state is set before its listener is attached, so opening the dialog triggers
        // no save; the touch and dynamic checkboxes use the same order.
        auto.setChecked(!"0".equals(values.get("auto_gpu")));
        panel.addView(auto);
        // Writes every map entry as one "key value" line, in map order, to a temporary file, then
        // moves that file over the config with ATOMIC_MOVE so the config is replaced in one step.
        // Any IOException is shown as a toast, and the map keeps its values.
        final Runnable save = () -> {
            try {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> item : values.entrySet())
                    text.append(item.getKey()).append(' ')
                            .append(item.getValue()).append('\n');
                java.nio.file.Path tmp = new File(
                        activity.getFilesDir(),
                        "android-mobile.cfg.tmp").toPath();
                java.nio.file.Files.write(tmp, text.toString().getBytes(
                        java.nio.charset.StandardCharsets.UTF_8));
                java.nio.file.Files.move(tmp, config.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException error) {
                Toast.makeText(activity,
                        "Не удалось сохранить графику: " +
                                error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // Used by the manual-tuning controls, so each of their saves first passes through
        // markManual.
        final Runnable manualSave =
                () -> {
                    markManual(values, detectedGpu);
                    save.run();
                };
        CheckBox touch = new CheckBox(activity);
        touch.setText(TouchControlsPreference.label());
        touch.setChecked("1".equals(values.get("force_touch")));
        // Index 0 places this checkbox above the auto checkbox that was added earlier. Its
        // listener calls save directly, bypassing markManual.
        panel.addView(touch, 0);
        touch.setOnCheckedChangeListener((buttonView, checked) -> {
            values.put("force_touch", checked ? "1" : "0");
            save.run();
        });
        // gpu_preset_applied is cleared first; when the box is checked, preset puts it back only
        // if a GPU was detected. Unchecking writes one fixed set of values for every GPU, with
        // hardware skinning and dynamic resolution off.
        auto.setOnCheckedChangeListener((buttonView, checked) -> {
            values.put("auto_gpu", checked ? "1" : "0");
            values.remove("gpu_preset_applied");
            if (checked) preset(values, riskyGpu, powerVr, detectedGpu);
            else {
                values.put("resolution", "0.5");
                values.put("compatibility", "0");
                values.put("simple_lighting", "0");
                values.put("foliage", "on");
                values.put("npc_skinning", "hardware");
                values.put("alpha_blending", "1");
                values.put("draw_call_limit", "0");
                values.put("dynamic_resolution", "0");
            }
            save.run();
        });
        Button reset = new Button(activity);
        reset.setText("Сброс до авто");
        // The controls in this dialog are not refreshed from the map, so the activity is recreated
        // after the save.
        reset.setOnClickListener(v -> {
            preset(values, riskyGpu, powerVr, detectedGpu);
            save.run();
            activity.recreate();
        });
        panel.addView(reset);
        final TextView scaleLabel = new TextView(activity);
        scaleLabel.setText("Разрешение (25–100%)");
        panel.addView(scaleLabel);
        SeekBar scale = new SeekBar(activity);
        // Progress 0 to 75 maps to 25 to 100 percent, so a resolution of 0.35 gives round(35) - 25
        // = 10. A missing key falls back to the same per-GPU default that preset uses, and a value
        // that doesn't parse leaves the progress unset.
        scale.setMax(75);
        try {
            scale.setProgress(Math.round(Float.parseFloat(values.getOrDefault(
                    "resolution", powerVr ? "0.35" : "0.5")) * 100) - 25);
        } catch (NumberFormatException ignored) {
        }
        panel.addView(scale);
        // The listener is attached after the initial setProgress, so the label keeps its range
        // text until the bar moves.
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                scaleLabel.setText("Разрешение: " + (value + 25) + "%");
                // Only moves made by the user change the map. Locale.ROOT keeps a dot as the
                // decimal sign, so progress 40 is stored as 0.65.
                if (user) values.put("resolution", String.format(
                        Locale.ROOT, "%.2f", (value + 25) / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The file is written once when a drag ends rather than on every progress step.
                manualSave.run();
            }
        });
        CheckBox dynamic = new CheckBox(activity);
        dynamic.setText("Динамическое разрешение (при FPS < 20)");
        dynamic.setChecked("1".equals(values.get("dynamic_resolution")));
        dynamic.setOnCheckedChangeListener((buttonView, checked) -> {
            values.put("dynamic_resolution", checked ? "1" : "0");
            manualSave.run();
        });
        panel.addView(dynamic);
        String[] skinLabels = {"Авто", "Аппаратный",
                "Софтверный (фикс голов)"};
        String[] skinValues = {"auto", "hardware", "software"};
        chooser(activity, panel, "Тип скиннинга NPC", "npc_skinning",
                skinLabels, skinValues, values, manualSave, warning,
                riskyGpu);
        chooser(activity, panel, "Рендер листвы", "foliage",
                new String[]{"Вкл", "Выкл", "Упрощённый"},
                new String[]{"on", "off", "simple"}, values, manualSave,
                warning, riskyGpu);
        chooser(activity, panel, "Альфа-блендинг", "alpha_blending",
                new String[]{"Вкл", "Отключить"}, new String[]{"1", "0"},
                values, manualSave, warning, riskyGpu);
        chooser(activity, panel, "Целевой бюджет Draw Calls",
                "draw_call_limit",
                new String[]{"Без лимита", "До 600", "До 300"},
                new String[]{"0", "600", "300"},
                values, manualSave, warning, riskyGpu);
        // The warning is added after all choosers, so it sits at the bottom of the panel whichever
        // chooser shows it.
        panel.addView(warning);
        TextView hint = new TextView(activity);
        hint.setText("Изменения применяются при следующем запуске игры. "
                + "Бюджет DC уменьшает дальность декора; интерфейс и NPC "
                + "сохраняются.");
        panel.addView(hint);
        new AlertDialog.Builder(activity)
                .setTitle("Графика / GPU")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    /**
     * Adds a label and a spinner whose positions map one to one from titles to codes, so both
     * arrays need the same length. The spinner starts on the entry whose code equals the stored
     * value, or on entry 0 when the key is missing or holds an unknown code.
     */
    static void chooser(Activity activity, LinearLayout panel, String name,
                        String key, String[] titles, String[] codes,
                        Map<String, String> values, Runnable save,
                        TextView warning, boolean risky) {
        TextView label = new TextView(activity);
        label.setText(name);
        panel.addView(label);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, titles));
        int current = 0;
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(values.get(key))) current = i;
        spinner.setSelection(current);
        panel.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first callback only reports the preselected item.
            boolean initialized;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!initialized) { initialized = true; return; }
                values.put(key, codes[position]);
                save.run();
                // The shared warning shows only on risky GPUs, for foliage on or hardware NPC
                // skinning. Each selection in any chooser re-evaluates it for that chooser's own
                // key, so a later choice elsewhere hides it.
                warning.setVisibility(risky && ((key.equals("foliage") && position == 0) ||
                        (key.equals("npc_skinning") && position == 1)) ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
