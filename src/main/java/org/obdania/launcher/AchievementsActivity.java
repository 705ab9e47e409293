/*
 * Builds a scrolling column in code: a large heading, then each non-blank line of
 * android-achievements.txt as its own smaller text, trimmed, or one placeholder line when there
 * are none. The file is read only once, in onCreate, so lines the engine appends later appear only
 * when the screen is created again.
 */
package org.obdania.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the achievements that the engine recorded, one title per line, in
 * android-achievements.txt. Back returns to the launcher.
 */
public final class AchievementsActivity extends Activity {
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Language.load must run before any text is built, because the heading and the placeholder
    // both choose English or Russian through Language.english().
    Language.load(this);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(Color.rgb(16, 14, 12));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    float density = getResources().getDisplayMetrics().density;
    // Padding is given in dp and scaled by the display density, so at density 2.0 the 28 dp sides
    // become 56 px and the 14 dp top and bottom become 28 px.
    root.setPadding(Math.round(28 * density), Math.round(14 * density), Math.round(28 * density), Math.round(14 * density));
    root.addView(text(Language.english() ? "Achievements" : "Достижения", 27));
    List<String> titles = new ArrayList<>();
    // A missing file or an IOException leaves the list empty, and the next step then gives it the
    // placeholder.
    try {
      File file = new File(getFilesDir(), "android-achievements.txt");
      if (file.isFile()) for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        if (!line.trim().isEmpty()) titles.add(line.trim());
    } catch (IOException ignored) {}
    if (titles.isEmpty()) titles.add(Language.english() ? "No achievements yet" : "Пока нет достижений");
    for (String title : titles) root.addView(text(title, 16));
    scroll.addView(root);
    setContentView(scroll);
  }

  /**
   * setTextSize with a plain number uses sp, so the 27 and 16 passed in scale with the user's font
   * size.
   */
  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(224, 215, 185));
    return view;
  }
}
