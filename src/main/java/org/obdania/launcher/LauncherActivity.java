/*
 * Runs the launcher screen that copies a user-picked game folder into app-private storage and then
 * starts the game activity. A picked document tree is listed through the storage access framework
 * on one background worker. It is checked for required packages and an optional SHA-256 list,
 * copied into a staging folder, and swapped into place by renames that keep the old copy until the
 * new one is installed. The same worker also copies mods from a second picked tree and collects
 * diagnostic reports, so these jobs run one at a time and share the cancel flag. Small private
 * text files pass settings such as season mode, map arguments and the mods-off flag to the game
 * process, which most setting changes kill so they apply on its next launch.
 */
package org.obdania.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LauncherActivity extends Activity {
  /**
   * Request codes for startActivityForResult; onActivityResult uses them to tell the folder
   * import, the report save and the mods copy apart.
   */
  private static final int PICK = 41;
  private static final int SAVE_REPORT = 42;
  private static final int MODS_PICK = 43;
  /**
   * Checksum list, looked for only among files directly in the game root; each line holds 64 hex
   * digits followed by a relative path.
   */
  private static final String MANIFEST = "postal2-manifest.sha256";

  private Button choose;
  private Button customMaps;
  private Button mods;
  private Button modsToggle;
  private Button play;
  private Button cancel;
  private TextView status;
  private TextView location;
  private ProgressBar progress;
  /**
   * Report ZIP waiting for the create-document picker; onSaveInstanceState keeps it across
   * recreation so that the copy in onActivityResult can still find it.
   */
  private File pendingReport;
  /**
   * Set and cleared only on the UI thread; while it is set, language and season changes and a
   * second report request are refused.
   */
  private boolean collectingReport;
  /**
   * A single thread, so import, mod copy, report collection and report saving never overlap, and
   * each of them in turn reads and resets the shared cancel flag.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by the cancel button, the back key and onDestroy; checkCancel on the worker turns it into
   * an InterruptedIOException. Import and mod copy clear it before they start.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * True from the start of an import until its result is shown; volatile because the back key,
   * language and season handlers read it.
   */
  private volatile boolean busy;
  /**
   * Time of the last posted progress update in elapsedRealtime milliseconds; only update, running
   * on the worker, reads and writes it.
   */
  private long lastUpdate;


  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    Diagnostics.initialize(this, "launcher");
    if (saved != null) {
      String savedReport = saved.getString("pendingReport");
      if (savedReport != null) {
        File candidate = new File(savedReport);
        try {
          // A path from the saved state is kept only if its canonical parent is the cache's
          // diagnostic-reports folder and its name has the form report-<digits>.zip, so a restored
          // bundle cannot make the save copy read any other file.
          if (candidate.getParentFile().getCanonicalFile().equals(new File(getCacheDir(), "diagnostic-reports").getCanonicalFile())
              && candidate.getName().matches("report-[0-9]+\\.zip")) pendingReport = candidate;
        } catch (IOException ignored) {}
      }
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Runs before buildUi and updateReady. updateReady calls ensureMods, which creates Mods inside
    // the target folder, and once the target exists recoverPrevious no longer restores
    // Postal2.previous.
    recoverPrevious();
    // With no saved launcher language, only the two-button chooser is shown; the main UI and its
    // view fields are built after a choice, in selectLanguage.
    if (!Language.load(this)) {
      buildLanguageChoice();
      return;
    }
    buildUi();
    updateReady();
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels with rounding; at density 2.0, dp(49) gives
    // 98.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override protected void onResume() {
    super.onResume();
    // One-shot marker: the thank-you prompt is shown once and the marker consumed.
    File marker = new File(getFilesDir(), "android-quit-thanks.txt");
    // The marker must be deleted before the dialog can appear, so a marker that cannot be removed
    // never brings the prompt back on every resume.
    if (!marker.isFile() || !marker.delete()) return;
    new AlertDialog.Builder(this)
        .setTitle("POSTAL 2")
        .setMessage("Спасибо за игру! Следи за обновлениями в ТГ-канале EXAMPLECHANNEL")
        .setPositiveButton("Подписаться", (dialog, which) -> {
          try {
            // Opens the link in any app that handles ACTION_VIEW; when no such app is installed, a
            // toast is shown instead of letting the exception escape.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel")));
          } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Не найдено приложение для открытия ссылки", Toast.LENGTH_LONG).show();
          }
        })
        .setNegativeButton("Закрыть", null)
        .show();
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(224, 215, 185));
    view.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
    view.setPadding(0, dp(5), 0, dp(5));
    return view;
  }

  /**
   * Builds a full-width 49dp button, adds it to parent and returns it, so callers can attach a
   * listener or keep it in a field.
   */
  private Button button(String value, LinearLayout parent) {
    Button button = new Button(this);
    button.setText(value);
    button.setTextColor(Color.rgb(235, 225, 195));
    button.setTextSize(15);
    button.setAllCaps(true);
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.rgb(33, 23, 19));
    background.setCornerRadius(dp(4));
    background.setStroke(dp(2), Color.rgb(122, 44, 27));
    button.setBackground(background);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49));
    params.setMargins(0, dp(7), 0, dp(3));
    parent.addView(button, params);
    return button;
  }

  private void buildLanguageChoice() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(40), dp(20), dp(40), dp(20));
    root.setBackgroundColor(Color.rgb(16, 14, 12));
    root.addView(text("POSTAL 2", 30, true));
    root.addView(text("Выберите язык / Choose language", 22, true));
    button("Русский", root).setOnClickListener(view -> selectLanguage("ru"));
    button("English", root).setOnClickListener(view -> selectLanguage("en"));
    setContentView(root);
  }

  /**
   * Applies a language picked in either chooser. When game data is installed and
   * GameLanguages.scan has no pack for the code, ru is stored instead, ru is configured only if
   * its own pack exists, and a notice is shown. Both paths stop the game process and rebuild the
   * UI so every label switches language.
   */
  private void selectLanguage(String code) {
    if (busy || collectingReport) return;
    try {
      // Never publish the new language while its resource set is absent;
      // fall back to Russian instead.
      if (GameData.ready(target())) {
        if (!GameLanguages.scan(target()).containsKey(code)) {
          Language.select(this, "ru");
          if (GameLanguages.scan(target()).containsKey("ru")) GameLanguages.configure(getFilesDir(), target(), "ru");
          stopGameProcess();
          buildUi();
          updateReady();
          new AlertDialog.Builder(this)
              .setMessage("Файлы для этого языка не найдены. Используйте Steam-версию")
              .setPositiveButton("OK", null).show();
          return;
        }
        // Game files are configured before the launcher choice is saved, so an IOException here
        // leaves the stored language unchanged.
        GameLanguages.configure(getFilesDir(), target(), code);
      }
      // Also reached when no game data is installed; the launcher language is then saved without
      // any pack check, and launchGame checks again later.
      Language.select(this, code);
      stopGameProcess();
      buildUi();
      updateReady();
    } catch (IOException error) {
      Toast.makeText(this, "Не удалось сохранить язык / Could not save language", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The list is ru and en, then any other detected code in the map's order. Each label gets one of
   * three suffixes: no pack means not installed; a voice pack whose language equals the code means
   * text plus voice; anything else means text plus the voice language's label.
   */
  private void languageChoice() {
    if (busy || collectingReport) return;
    List<String> codes = new ArrayList<>();
    codes.add("ru");
    codes.add("en");
    Map<String, GameLanguages.Pack> detected = GameLanguages.scan(target());
    for (String code : detected.keySet()) if (!codes.contains(code)) codes.add(code);
    String[] labels = new String[codes.size()];
    for (int i = 0; i < labels.length; i++) {
      GameLanguages.Pack pack = detected.get(codes.get(i));
      labels[i] = GameLanguages.label(codes.get(i)) + (pack == null
          ? " — нет игровых файлов / not installed"
          : pack.voice != null && pack.code.equals(pack.voiceLanguage) ? " — текст + озвучка" : " — текст; озвучка: " + GameLanguages.label(pack.voiceLanguage));
    }
    new AlertDialog.Builder(this)
        .setTitle("Язык игры / Game language")
        .setItems(labels, (dialog, which) -> selectLanguage(codes.get(which)))
        .setNegativeButton(Language.t("Закрыть"), null)
        .show();
  }

  private void seasonalChoice() {
    if (busy || collectingReport) return;
    // values and labels share indexes; the picked index maps back into values for the file.
    final String[] values = {"auto", "off", "easter", "christmas", "valentine", "halloween"};
    String[] labels = Language.english()
        ? new String[] {"Automatic (phone date)", "Off", "Easter", "Christmas", "Valentine's Day", "Halloween"}
        : new String[] {"Автоматически (дата телефона)", "Выключены", "Пасха", "Рождество", "День Валентина", "Хэллоуин"};
    // A missing or unreadable mode file keeps auto. A stored word that is not in values leaves
    // checked at 0, the automatic entry.
    String current = "auto";
    try {
      current = new String(Files.readAllBytes(new File(getFilesDir(), "android-holiday-mode.txt").toPath()),
          StandardCharsets.UTF_8).trim();
    } catch (IOException ignored) {}
    int checked = 0;
    for (int i = 0; i < values.length; ++i) if (values[i].equals(current)) checked = i;
    new AlertDialog.Builder(this)
        .setTitle(Language.english() ? "Seasonal events" : "Сезонные ивенты")
        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
          try {
            File target = new File(getFilesDir(), "android-holiday-mode.txt");
            File temporary = new File(getFilesDir(), "android-holiday-mode.tmp");
            // The new mode is written to a temporary file, synced to disk and then renamed over
            // the target atomically, so a reader sees either the old mode line or the new one,
            // never a partial write.
            try (FileOutputStream output = new FileOutputStream(temporary)) {
              output.write((values[which] + "\n").getBytes(StandardCharsets.UTF_8));
              output.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            // Close a running game so the new mode applies on its next launch.
            stopGameProcess();
            dialog.dismiss();
            Toast.makeText(this, Language.english()
                ? "Saved. Start a new game to apply all seasonal content."
                : "Сохранено. Для всех сезонных объектов начните новую игру.", Toast.LENGTH_LONG).show();
          } catch (IOException error) {
            Toast.makeText(this, Language.english()
                ? "Could not save seasonal mode" : "Не удалось сохранить режим ивентов", Toast.LENGTH_LONG).show();
          }
        })
        .setNegativeButton(Language.t("Закрыть"), null)
        .show();
  }

  /**
   * Rebuilds the whole screen and reassigns every view field, which is why a language change calls
   * it to retranslate all labels. The play, mods and map buttons start visible, and updateReady
   * hides them when data is missing.
   */
  private void buildUi() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(Color.rgb(16, 14, 12));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(28), dp(14), dp(28), dp(14));
    root.addView(text(Language.t("POSTAL 2  //  ПОДГОТОВКА ИГРЫ"), 27, true));
    root.addView(text(Language.t("Нужна полная папка установленной PC-версии POSTAL 2: System, Maps, Textures и остальные игровые данные. ZIP сначала распакуй."), 16, false));
    root.addView(text(Language.t("Положи папку, например, в Download/Postal2. Нажми «Выбрать папку», открой Postal2 и разреши доступ в системном окне."), 16, false));
    location = text(Language.t("Папка пока не выбрана"), 14, false);
    root.addView(location);
    status = text("", 16, true);
    root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(1000);
    progress.setVisibility(View.GONE);
    root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));

    choose = button(Language.t("Выбрать папку Postal2"), root);
    choose.setOnClickListener(view -> pick());
    mods = button(Language.english() ? "Open mods folder" : "Открыть папку модов", root);
    mods.setOnClickListener(view -> openMods());
    customMaps = button(Language.english() ? "Custom maps" : "Пользовательские карты", root);
    customMaps.setOnClickListener(view -> chooseCustomMap());
    modsToggle = button(modsToggleLabel(), root);
    modsToggle.setOnClickListener(view -> toggleMods());
    play = button(Language.t("Играть"), root);
    play.setOnClickListener(view -> launchGame());
    // The touch-controls row gets stopGameProcess as its callback, like the other settings here.
    TouchControlsPreference.add(this, root, this::stopGameProcess);
    Button logs = button(Language.t("Логи"), root);
    logs.setOnClickListener(view -> logs());
    button("Графика / GPU", root).setOnClickListener(view -> {
      // Stop a running game so the new choice applies on its next launch.
      stopGameProcess();
      GraphicsOptions.show(this);
    });
    button(Language.english() ? "Achievements" : "Достижения", root)
        .setOnClickListener(view -> startActivity(new Intent(this, AchievementsActivity.class)));
    button("Язык / Language: " + GameLanguages.label(Language.code()), root)
        .setOnClickListener(view -> languageChoice());
    button(Language.english() ? "Seasonal events" : "Сезонные ивенты", root)
        .setOnClickListener(view -> seasonalChoice());
    DonateButton.add(this, root);
    cancel = button(Language.t("Отменить подготовку"), root);
    cancel.setVisibility(View.GONE);
    // Only raises the flag. The worker stops at its next checkCancel, and importTree's failure
    // path then restores the buttons.
    cancel.setOnClickListener(view -> {
      cancelled.set(true);
      status.setText(Language.t("Отменяем подготовку…"));
    });
    root.addView(text(Language.t("Движок уже находится в APK. Подготовка проверяет и копирует ресурсы в хранилище игры; исходная папка остаётся без изменений. Понадобится дополнительное место под её копию."), 13, false));
    scroll.addView(root);
    setContentView(scroll);
  }

  /**
   * Install folder under private files; GameData.ready on this folder decides whether play is
   * offered.
   */
  private File target() { return new File(getFilesDir(), "Postal2"); }
  private File modsFolder() { return new File(target(), "Mods"); }
  /**
   * Mods count as on unless disabled.flag exists; the flag's content is never read here.
   */
  private boolean modsEnabled() { return !new File(modsFolder(), "disabled.flag").isFile(); }
  private String modsToggleLabel() {
    return Language.english()
        ? (modsEnabled() ? "MODS: ON — TURN OFF" : "MODS: OFF — TURN ON")
        : (modsEnabled() ? "МОДЫ: ВКЛ. — ВЫКЛЮЧИТЬ" : "МОДЫ: ВЫКЛ. — ВКЛЮЧИТЬ");
  }

  /**
   * Flips the mods state by deleting or creating disabled.flag in the game's Mods folder. A new
   * flag is synced to disk before the game process is stopped.
   */
  private void toggleMods() {
    File folder = modsFolder();
    // The Mods folder may be missing before any import, so it is created first; if that fails,
    // nothing else changes.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      status.setText(Language.english() ? "Could not create game Mods folder" : "Не удалось создать папку Mods");
      return;
    }
    File disabledFlag = new File(folder, "disabled.flag");
    try {
      if (disabledFlag.isFile()) {
        if (!disabledFlag.delete()) throw new IOException("Could not enable mods");
      } else {
        try (FileOutputStream output = new FileOutputStream(disabledFlag)) {
          output.write("disabled\n".getBytes(StandardCharsets.UTF_8));
          output.getFD().sync();
        }
      }
      // The change takes effect only after a game restart, so stop a running game.
      stopGameProcess();
      // The label and status are read back from the flag file, so they show the state that
      // actually ended up on disk.
      modsToggle.setText(modsToggleLabel());
      status.setText(Language.english()
          ? "Mods " + (modsEnabled() ? "enabled" : "disabled") + ". Restart the game to apply."
          : "Моды " + (modsEnabled() ? "включены" : "выключены") + ". Перезапусти игру, чтобы применить.");
    } catch (IOException error) {
      status.setText((Language.english() ? "Could not change mods: " : "Не удалось переключить моды: ")
          + error.getMessage());
    }
  }


  // Creates the game's Mods folder and its subfolders; copying is a separate user action.
  private void ensureMods() {
    File folder = modsFolder();
    // Failures are only logged. A commit re-creates the same tree through ensureModsTree, which
    // does report errors.
    if (!folder.isDirectory() && !folder.mkdirs()) Log.w("PostalMods", "Could not create " + folder);
    for (String folderName : new String[]{"Textures", "System", "Maps"}) {
      File child = new File(folder, folderName);
      if (!child.isDirectory() && !child.mkdirs()) Log.w("PostalMods", "Could not create " + child);
    }
  }

  /**
   * Opens the system folder picker. The result arrives as MODS_PICK, and a picked tree goes to
   * syncMods.
   */
  private void openMods() {
    // Create the public mods folder before opening the system picker.
    File documentsMods = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Postal2/Mods");
    if (!documentsMods.isDirectory() && !documentsMods.mkdirs()) {
      status.setText(Language.english() ? "Could not create Documents/Postal2/Mods" : "Не удалось создать Documents/Postal2/Mods");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    // The picker starts at the last mods tree if one is stored, otherwise at the primary storage
    // Documents folder.
    String configured = getPreferences(MODE_PRIVATE).getString("mods_uri", "");
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
        configured.isEmpty() ? DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:Documents") : Uri.parse(configured));
    try {
      startActivityForResult(intent, MODS_PICK);
    } catch (ActivityNotFoundException error) {
      status.setText(Language.english() ? "No system file browser is available"
          : "Системный проводник папок недоступен.");
    }
  }

  /**
   * Lists .unr and .fuk files in the game's private Mods/Maps, which syncMods fills, sorted by
   * lower-case name. Picking one writes its base name as a map argument and launches the game.
   */
  private void chooseCustomMap() {
    File maps = new File(modsFolder(), "Maps");
    File[] files = maps.listFiles(file -> file.isFile() && (file.getName().toLowerCase(Locale.ROOT).endsWith(".unr")
        || file.getName().toLowerCase(Locale.ROOT).endsWith(".fuk")));
    if (files == null || files.length == 0) {
      Toast.makeText(this, Language.english() ? "Add .unr or .fuk maps to Documents/Postal2/Mods/Maps"
          : "Добавь карты .unr или .fuk в Documents/Postal2/Mods/Maps", Toast.LENGTH_LONG).show();
      return;
    }
    Arrays.sort(files, java.util.Comparator.comparing(file -> file.getName().toLowerCase(Locale.ROOT)));
    String[] names = new String[files.length];
    for (int index = 0; index < files.length; ++index) names[index] = files[index].getName();
    new AlertDialog.Builder(this)
        .setTitle(Language.english() ? "Custom maps" : "Пользовательские карты")
        .setItems(names, (dialog, which) -> {
          String map = files[which].getName();
          int extension = map.lastIndexOf('.');
          // Strips only the last extension, so DM-City.unr becomes DM-City. A name like .unr keeps
          // its full text, because its dot at index 0 fails the check.
          if (extension > 0) map = map.substring(0, extension);
          // The selected map is passed to the game through its argument file.
          try {
            File args = new File(getFilesDir(), "android-args.txt");
            try (FileOutputStream output = new FileOutputStream(args)) {
              // Overwrites the argument file with two lines: the --map flag and the map name.
              output.write(("--map\n" + map + "\n").getBytes(StandardCharsets.UTF_8));
            }
            launchGame();
          } catch (IOException error) {
            Toast.makeText(this, (Language.english()
                ? "Could not select map: " : "Не удалось выбрать карту: ") + error.getMessage(),
                Toast.LENGTH_LONG).show();
          }
        })
        .setNegativeButton(Language.t("Закрыть"), null)
        .show();
  }

  /**
   * Copies the files directly inside Textures, System and Maps of the picked mods tree into the
   * game's Mods folder, overwriting same-named files. A subfolder under one of those aborts the
   * copy. If nothing was copied, that also counts as a failure. Files copied before a failure stay
   * in place.
   */
  private void syncMods(Uri tree) {
    worker.execute(() -> {
      // The worker runs one task at a time, so a cancel left over from an import ends here and
      // does not stop this copy's listings.
      cancelled.set(false);
      try {
        File folder = modsFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create game Mods folder");
        String selectedId = DocumentsContract.getTreeDocumentId(tree);
        // Finds the folder that holds the mod subfolders, starting at the root of the picked tree.
        String docId = findModsFolder(tree, selectedId, 0);
        if (docId == null) throw new IOException("Select Documents/Postal2/Mods or a folder containing Textures, System and Maps");
        List<Doc> level = list(tree, docId);
        int count = 0;
        for (Doc child : level) {
          // Subfolder names must match exactly here, as in findModsFolder; any other child of the
          // found folder is ignored.
          if (child.directory() && Arrays.asList("Textures", "System", "Maps").contains(child.name)) {
            File target = new File(folder, child.name);
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
            for (Doc file : list(tree, child.id)) {
              if (file.directory()) throw new IOException("Nested mod folders are not supported yet: " + file.name);
              File output = new File(new File(folder, child.name), file.name);
              File parent = output.getParentFile();
              if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
              try (java.io.InputStream input = getContentResolver().openInputStream(
                       DocumentsContract.buildDocumentUriUsingTree(tree, file.id));
                   java.io.OutputStream fileOutput = new java.io.BufferedOutputStream(new FileOutputStream(output))) {
                if (input == null) throw new IOException("Cannot read " + file.name);
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) fileOutput.write(buffer, 0, read);
              }
              // count counts files, not folders, even though the message calls them packages.
              ++count;
            }
          }
        }
        // Any exception, including this one, ends up in the catch, which logs it and shows its
        // message on the UI thread.
        if (count == 0) throw new IOException("No mod packages found in Textures, System or Maps");
        final int copied = count;
        runOnUiThread(() -> status.setText(Language.english()
            ? "Copied " + copied + " mod package(s). Restart the game to load them."
            : "Скопировано пакетов модов: " + copied + ". Перезапусти игру, чтобы загрузить их."));
      } catch (Exception error) {
        Log.e("PostalMods", "Mod import failed", error);
        runOnUiThread(() -> status.setText((Language.english() ? "Could not copy mods: " : "Не удалось скопировать моды: ") + error.getMessage()));
      }
    });
  }

  /**
   * Depth-first search, from depth 0 to depth 4, for a folder that has a child directory named
   * exactly Textures, System or Maps. Only children named Mods are searched first, then children
   * named Postal2, both compared ignoring case. For example, picking Documents finds
   * Documents/Postal2/Mods in the call at depth 2.
   */
  private String findModsFolder(Uri tree, String parentId, int depth) throws IOException {
    if (depth > 4) return null;
    List<Doc> children = list(tree, parentId);
    boolean mods = false;
    for (Doc child : children) if (child.directory() && Arrays.asList("Textures", "System", "Maps").contains(child.name)) mods = true;
    if (mods) return parentId;
    for (Doc child : children) if (child.directory() && child.name.equalsIgnoreCase("Mods")) {
      String found = findModsFolder(tree, child.id, depth + 1); if (found != null) return found;
    }
    for (Doc child : children) if (child.directory() && child.name.equalsIgnoreCase("Postal2")) {
      String found = findModsFolder(tree, child.id, depth + 1); if (found != null) return found;
    }
    return null;
  }

  /**
   * Entry 0 flips recording and reopens the dialog so its label shows the new state; entries 1 and
   * 2 collect a report to save or to share.
   */
  private void logs() {
    String[] actions = new String[]{
        Language.t("Запись запуска: ") + Language.t(Diagnostics.enabled(this) ? "ВКЛ" : "ВЫКЛ")
            + Language.t(" (на следующий запуск)"),
        Language.t("Сохранить отчёт в файл…"),
        Language.t("Поделиться отчётом…")};
    new AlertDialog.Builder(this)
        .setTitle(Language.t("Логи и вылеты до запуска игры"))
        .setItems(actions, (dialog, which) -> {
          if (which == 0) {
            Diagnostics.recording(this, !Diagnostics.enabled(this));
            logs();
          }
          else collectReport(which == 2);
        })
        .setNegativeButton(Language.t("Закрыть"), null)
        .show();
  }

  /**
   * Builds the report on the worker, then on the UI thread opens either a share chooser or a
   * create-document picker. The report is kept in pendingReport, which onActivityResult copies
   * into the chosen document.
   */
  private void collectReport(final boolean share) {
    if (collectingReport) {
      Toast.makeText(this, Language.t("Отчёт уже собирается"), Toast.LENGTH_SHORT).show();
      return;
    }
    collectingReport = true;
    status.setText(Language.t("Собираем отчёт о запуске и завершениях игры…"));
    worker.execute(() -> {
      try {
        File report = Diagnostics.collect(this);
        runOnUiThread(() -> {
          collectingReport = false;
          // If the activity is closing, the finished report is dropped and no picker is opened;
          // the flag has already been cleared above.
          if (isFinishing() || isDestroyed()) return;
          pendingReport = report;
          status.setText(Language.t("Отчёт готов. Выбери, куда сохранить или отправить ZIP."));
          try {
            if (share) {
              // Shared through the app's own report provider.
              Uri uri = Uri.parse("content://" + getPackageName() + ".reports/" + report.getName());
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("application/zip");
              intent.putExtra(Intent.EXTRA_STREAM, uri);
              // The URI is also put into ClipData, so the read grant set on the intent covers it.
              intent.setClipData(ClipData.newRawUri("POSTAL 2 logs", uri));
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(intent, Language.t("Отправить логи POSTAL 2")));
            } else {
              Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              intent.setType("application/zip");
              // The suggested file name includes the current epoch milliseconds, so each save
              // proposes a different name.
              intent.putExtra(Intent.EXTRA_TITLE, "POSTAL2-logs-" + System.currentTimeMillis() + ".zip");
              startActivityForResult(intent, SAVE_REPORT);
            }
          } catch (ActivityNotFoundException error) {
            status.setText(Language.t("Нет приложения для отправки или сохранения. Отчёт подготовлен; установи файловый менеджер или приложение для отправки."));
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          collectingReport = false;
          status.setText(Language.t("Не удалось собрать отчёт: ") + error.getMessage());
        });
      }
    });
  }

  /**
   * Shows play and the mod controls only when GameData.ready holds for the target, and shows the
   * saved source label or a no-folder text.
   */
  private void updateReady() {
    boolean ready = GameData.ready(target());
    play.setVisibility(ready ? View.VISIBLE : View.GONE);
    ensureMods();
    mods.setVisibility(ready ? View.VISIBLE : View.GONE);
    customMaps.setVisibility(ready ? View.VISIBLE : View.GONE);
    modsToggle.setVisibility(ready ? View.VISIBLE : View.GONE);
    String label = getPreferences(MODE_PRIVATE).getString("source_label", "");
    location.setText(label.isEmpty()
        ? Language.t("Папка пока не выбрана")
        : Language.t("Источник: ") + label);
    status.setText(Language.t(ready
        ? "Файлы подготовлены. Можно играть."
        : "Игровые данные ещё не подготовлены."));
    // The staging folder stays behind only when an import stopped without its cleanup, for example
    // when the process was killed while copying.
    if (!ready && new File(getFilesDir(), "Postal2.importing").exists())
      status.setText(Language.t("Прошлая подготовка прервалась. Выбери папку ещё раз — начнём заново."));
  }

  /**
   * Asks for a persistable read grant; the picker starts at the last source tree, or at the
   * primary Download folder if none is stored.
   */
  private void pick() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    String saved = getPreferences(MODE_PRIVATE).getString("source_uri", "");
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
        Uri.parse(saved.isEmpty() ? "content://com.android.externalstorage.documents/document/primary%3ADownload" : saved));
    try {
      startActivityForResult(intent, PICK);
    } catch (ActivityNotFoundException error) {
      status.setText(Language.t("Не найден системный выбор папки. Включи приложение «Файлы» и попробуй снова."));
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The create-document picker returned; the report is copied on the worker, and a cancel or
    // empty result only updates the status.
    if (request == SAVE_REPORT) {
      if (result != RESULT_OK || data == null || data.getData() == null) {
        status.setText(Language.t("Сохранение отчёта отменено."));
        return;
      }
      File source = pendingReport;
      Uri destination = data.getData();
      // pendingReport may be null or its file may be gone, for example after the cache was
      // cleared; the user then has to collect a new report.
      if (source == null || !source.isFile()) {
        status.setText(Language.t("Отчёт недоступен. Собери его ещё раз через «Логи»."));
        return;
      }
      worker.execute(() -> {
        try (java.io.InputStream input = new FileInputStream(source);
             java.io.OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
          if (output == null) throw new IOException(Language.t("Не удалось открыть файл"));
          byte[] buffer = new byte[32768]; int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          runOnUiThread(() -> status.setText(Language.t("ZIP с логами сохранён. Отправь его вместе с моделью телефона и описанием ошибки.")));
        } catch (Exception error) {
          runOnUiThread(() -> status.setText(Language.t("Не удалось сохранить отчёт: ") + error.getMessage()));
        }
      });
      return;
    }
    if (request == MODS_PICK) {
      if (result == RESULT_OK && data != null && data.getData() != null) {
        Uri tree = data.getData();
        // Persisting can fail for a temporary grant; the copy still runs with the grant given now.
        try { getContentResolver().takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException ignored) {}
        getPreferences(MODE_PRIVATE).edit().putString("mods_uri", tree.toString()).apply();
        syncMods(tree);
      }
      return;
    }
    if (request != PICK) return;
    if (result != RESULT_OK || data == null || data.getData() == null) {
      status.setText(Language.t("Выбор отменён. Можно выбрать папку снова."));
      return;
    }
    // Start of an import: lock the UI, show indeterminate progress and hand the tree to the
    // worker. cancelled is cleared first, so a leftover cancel cannot end this import at once.
    Uri tree = data.getData();
    try {
      getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException error) {
      // The picker may pass a read grant that is temporary. Persisting it must
      // be attempted, but not allowed to prevent the current import.
      Log.w("PostalImport", "Provider supplied only a temporary read grant", error);
    }
    cancelled.set(false);
    busy = true;
    choose.setEnabled(false);
    play.setVisibility(View.GONE);
    cancel.setVisibility(View.VISIBLE);
    cancel.setEnabled(true);
    progress.setVisibility(View.VISIBLE);
    progress.setIndeterminate(true);
    status.setText(Language.t("Проверяем содержимое папки…"));
    // Shows the raw tree document ID; the import later stores this same ID as the source label.
    location.setText(Language.t("Источник: ") + DocumentsContract.getTreeDocumentId(tree));
    worker.execute(() -> importTree(tree));
  }

  /**
   * Lists one folder level through the tree's child-documents query, checking for cancel first.
   * Each name is passed to GameData.child and the result is unused, so only its exceptions matter
   * here. Two names that are equal when case is ignored abort the listing, because the import keys
   * paths in lower case. A null size becomes -1.
   */
  private List<Doc> list(Uri tree, String parent) throws IOException {
    checkCancel();
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
    // The column order fixes the cursor indexes below: 0 is the id, 1 the name, 2 the MIME type
    // and 3 the size.
    String[] columns = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE};
    ArrayList<Doc> entries = new ArrayList<>();
    HashSet<String> names = new HashSet<>();
    try (Cursor cursor = getContentResolver().query(children, columns, null, null, null)) {
      if (cursor == null) throw new IOException(Language.t("Не удалось прочитать папку. Выбери её заново и разреши доступ."));
      while (cursor.moveToNext()) {
        String name = cursor.getString(1);
        GameData.child(getFilesDir(), name);
        if (!names.add(name.toLowerCase(Locale.ROOT)))
          throw new IOException(Language.t("Имена различаются только регистром: ") + name);
        entries.add(new Doc(cursor.getString(0), name, cursor.getString(2),
            cursor.isNull(3) ? -1 : cursor.getLong(3)));
      }
    } catch (SecurityException error) {
      // A revoked or missing grant shows up as a SecurityException; it is rethrown as an
      // IOException so callers' IOException handling shows its message.
      throw new IOException(Language.t("Нет доступа к папке. Выбери её снова и нажми «Разрешить»."), error);
    }
    return entries;
  }

  private boolean hasSystem(List<Doc> entries) {
    for (Doc entry : entries)
      if (entry.directory() && entry.name.equalsIgnoreCase("System")) return true;
    return false;
  }

  /**
   * Recursively adds every file under directory to files, with a slash path from the game root
   * such as System/Core.u. The walk fails when it goes deeper than 16 levels, when it reaches a
   * directory ID it has already seen (which signals a loop), or when the file list reaches
   * 100,000.
   */
  private void scan(Uri tree, Doc directory, String path, int depth,
      List<Item> files, Set<String> directories) throws IOException {
    if (depth > 16 || !directories.add(directory.id))
      throw new IOException(Language.t("Слишком глубокая или циклическая структура папок"));
    for (Doc child : list(tree, directory.id)) {
      String childPath = path + "/" + child.name;
      if (child.directory()) scan(tree, child, childPath, depth + 1, files, directories);
      else {
        if (files.size() >= 100_000) throw new IOException(Language.t("В папке слишком много файлов"));
        files.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, child.id), childPath, child.size));
      }
    }
  }

  /**
   * Reads a whole stream into memory and fails as soon as the total would exceed 5 MiB (5,242,880
   * bytes).
   */
  private byte[] readSmall(Uri uri) throws IOException {
    try (java.io.InputStream input = getContentResolver().openInputStream(uri);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (input == null) throw new IOException(Language.t("Не удалось открыть список файлов"));
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > 5 * 1024 * 1024) throw new IOException(Language.t("Слишком большой список контрольных сумм"));
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Parses the checksum list into a map from lower-case path to lower-case hash. Lines may end in
   * CRLF; blank lines and lines starting with # are skipped. For example, 64 digits followed by '
   * System/Core.u' maps system/core.u to those digits. An empty result, or a path repeated when
   * case is ignored, is rejected.
   */
  private Map<String, String> hashes(byte[] bytes) throws IOException {
    HashMap<String, String> result = new HashMap<>();
    for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\r?\\n")) {
      if (line.trim().isEmpty() || line.startsWith("#")) continue;
      // A valid line needs 64 hex digits plus at least three characters, the shortest two-segment
      // path being something like a/b.
      if (line.length() < 67 || !line.substring(0, 64).matches("[0-9a-fA-F]{64}"))
        throw new IOException(Language.t("Повреждён список контрольных сумм"));
      // Backslashes become slashes, so backslash-separated paths match the slash paths built by
      // scan.
      String path = line.substring(64).trim().replace('\\', '/');
      String[] parts = path.split("/", -1);
      // A path needs at least two segments, the first being a folder GameData.isGameFolder
      // accepts; each segment is then passed through GameData.child starting from the files dir.
      if (parts.length < 2 || !GameData.isGameFolder(parts[0]))
        throw new IOException(Language.t("Неверный путь в списке файлов"));
      File validationPath = getFilesDir();
      for (String part : parts) validationPath = GameData.child(validationPath, part);
      // put returns the earlier value for the same lower-cased path, which exposes duplicates.
      if (result.put(path.toLowerCase(Locale.ROOT), line.substring(0, 64).toLowerCase(Locale.ROOT)) != null)
        throw new IOException(Language.t("Повтор файла в списке контрольных сумм"));
    }
    if (result.isEmpty()) throw new IOException(Language.t("Пустой список контрольных сумм"));
    return result;
  }

  /**
   * Runs on the worker; it stops on the cancel flag, and also on thread interruption, which
   * shutdownNow in onDestroy causes.
   */
  private void checkCancel() throws InterruptedIOException {
    if (cancelled.get() || Thread.currentThread().isInterrupted())
      throw new InterruptedIOException(Language.t("Подготовка отменена"));
  }

  /**
   * Posts status and progress to the UI at most once per 180 ms unless forced; a negative overall
   * switches the bar to indeterminate. A skipped message is simply lost, so the final step passes
   * force.
   */
  private void update(String message, int overall, boolean force) {
    long now = SystemClock.elapsedRealtime();
    if (!force && now - lastUpdate < 180) return;
    lastUpdate = now;
    runOnUiThread(() -> {
      status.setText(message);
      progress.setIndeterminate(overall < 0);
      if (overall >= 0) progress.setProgress(overall);
    });
  }

  /**
   * Lower-case hex with two digits per byte; the mask turns byte -1 into 255, which prints as ff.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  /**
   * Import job run on the worker. It finds the game root, lists the files under the game folders,
   * checks the required packages and the manifest entries, checks free space, copies everything
   * into Postal2.importing with size, hash and package checks, then commits. Every exception,
   * including a cancel, goes to the failure path, which removes staging and restores the UI.
   */
  private void importTree(Uri selectedTree) {
    Exception failure = null;
    try {
      // The game root is either the picked folder itself or exactly one of its two accepted child
      // folders that contains System.
      List<Doc> root = list(selectedTree, DocumentsContract.getTreeDocumentId(selectedTree));
      if (!hasSystem(root)) {
        List<Doc> nested = null;
        for (Doc entry : root) {
          if (!entry.directory() || !(entry.name.equalsIgnoreCase("Postal2")
              || entry.name.equalsIgnoreCase("Postal 2 Complete"))) continue;
          List<Doc> candidate = list(selectedTree, entry.id);
          if (!hasSystem(candidate)) continue;
          // Two qualifying children would make the root ambiguous, so the user has to pick the
          // game folder itself.
          if (nested != null)
            throw new IOException(Language.t("Выбери саму папку игры, содержащую System"));
          nested = candidate;
        }
        if (nested == null) {
          throw new IOException(Language.t(
              "В выбранной папке нет System. Выбери полную папку Postal2, не архив и не папку исходников Rust."));
        }
        root = nested;
      }

      List<Item> files = new ArrayList<>();
      Set<String> directories = new HashSet<>();
      byte[] manifestBytes = null;
      // Only folders accepted by GameData.isGameFolder are scanned; other files in the root are
      // ignored, apart from the manifest.
      for (Doc entry : root) {
        if (entry.directory() && GameData.isGameFolder(entry.name))
          scan(selectedTree, entry, entry.name, 1, files, directories);
        else if (!entry.directory() && entry.name.equalsIgnoreCase(MANIFEST))
          manifestBytes = readSmall(DocumentsContract.buildDocumentUriUsingTree(selectedTree, entry.id));
      }
      // Without a manifest, no file is hashed; only sizes, the required packages and the package
      // checks apply.
      Map<String, String> expected = manifestBytes == null
          ? Collections.<String, String>emptyMap() : hashes(manifestBytes);
      Set<String> available = new HashSet<>();
      long total = 0;
      boolean knownTotal = true;
      // Lower-case paths let manifest and required names match whatever their case. A single
      // unknown size makes the total unknown, which keeps progress indeterminate; addExact throws
      // on overflow, which ends the import.
      for (Item file : files) {
        available.add(file.path.toLowerCase(Locale.ROOT));
        if (file.size < 0) knownTotal = false;
        else total = Math.addExact(total, file.size);
      }
      // These five packages must all exist, by lower-case path relative to the root.
      for (String required : new String[] {"system/core.u", "system/engine.u", "system/fpsgame.u",
          "system/postal2game.u", "system/gametypes.u"}) {
        if (!available.contains(required))
          throw new IOException(Language.t("Не хватает ") + required
              + Language.t(". Нужна полная установленная игра."));
      }
      // Every manifest path must exist; files that the manifest does not list are still copied,
      // just without a hash.
      for (String expectedPath : expected.keySet()) {
        if (!available.contains(expectedPath))
          throw new IOException(Language.t("Не хватает файла из комплекта: ") + expectedPath);
      }
      // Staging left by an interrupted run is removed first, because the mkdir below fails if the
      // folder already exists.
      GameData.removePrivateTree(getFilesDir(), "Postal2.importing");
      long requiredFreeBytes = GameData.requiredFreeBytes(total, knownTotal);
      // The shortfall message rounds up to whole MiB: a requirement of 1 byte shows 1, and
      // 1,048,577 bytes show 2.
      if (new android.os.StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes() < requiredFreeBytes)
        throw new IOException(Language.t("Недостаточно места: для подготовки нужно минимум ")
            + ((requiredFreeBytes + (1024L * 1024L) - 1) / (1024L * 1024L))
            + Language.t(" МБ свободного хранилища."));

      File staging = GameData.child(getFilesDir(), "Postal2.importing");
      if (!staging.mkdir())
        throw new IOException(Language.t("Не удалось создать папку подготовки"));
      // A 128 KiB buffer, reused for every file.
      byte[] buffer = new byte[1 << 17];
      int copied = 0;
      long copiedBytes = 0;
      for (Item item : files) {
        checkCancel();
        String[] parts = item.path.split("/");
        File output = staging;
        // Each path segment goes through GameData.child starting from staging, the same helper
        // used in list and hashes.
        for (String part : parts) output = GameData.child(output, part);
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
          throw new IOException(Language.t("Не удалось создать папку ") + parent.getName());
        String expectedHash = expected.get(item.path.toLowerCase(Locale.ROOT));
        // Only files listed in the manifest get a digest.
        MessageDigest digest = expectedHash == null ? null : MessageDigest.getInstance("SHA-256");
        long itemBytes = 0;
        try (java.io.InputStream input = getContentResolver().openInputStream(item.uri);
             java.io.OutputStream fileOutput = new java.io.BufferedOutputStream(new FileOutputStream(output))) {
          if (input == null) throw new IOException(Language.t("Не удалось открыть ") + item.path);
          int read;
          while ((read = input.read(buffer)) != -1) {
            checkCancel();
            fileOutput.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
            itemBytes += read;
            copiedBytes += read;
            String message = Language.t("Подготовка: ") + copied + " / " + files.size()
                + Language.t(" файлов • ") + (copiedBytes / (1024L * 1024L))
                + Language.t(" МБ\n") + item.path;
            // Progress in tenths of a percent, capped at 999, so the bar is full only at the
            // forced final update; 250 MB copied of 1000 MB gives 250.
            int overall = knownTotal && total > 0 ? (int) Math.min(999, copiedBytes * 1000 / total) : -1;
            update(message, overall, false);
          }
        }
        // The size the provider reported must equal the bytes read; files with an unknown size
        // skip this check.
        if (item.size >= 0 && itemBytes != item.size)
          throw new IOException(Language.t("Файл скопирован не полностью: ") + item.path);
        if (digest != null && !hex(digest.digest()).equals(expectedHash))
          throw new IOException(Language.t("Контрольная сумма не совпала: ") + item.path);
        // Files with a package extension also go through GameData.checkPackage on the copied file.
        if (item.path.toLowerCase(Locale.ROOT).matches(".*\\.(u|utx|usx|ukx|uax|fuk)$"))
          GameData.checkPackage(output);
        ++copied;
      }
      // GameData.validate checks the staged tree as a whole, then a last cancel check runs. After
      // that the cancel button is disabled, since no later step calls checkCancel.
      GameData.validate(staging);
      checkCancel();
      update(Language.t("Завершаем подготовку…"), 1000, true);
      runOnUiThread(() -> cancel.setEnabled(false));
      // A running game is killed before the swap so that it is not left using the folder being
      // replaced.
      stopGameProcess();
      commit(staging);
      // The grant on the old source is released only after the new source is stored, and only when
      // the two differ.
      String previousSource = getPreferences(MODE_PRIVATE).getString("source_uri", "");
      getPreferences(MODE_PRIVATE).edit()
          .putString("source_uri", selectedTree.toString())
          .putString("source_label", DocumentsContract.getTreeDocumentId(selectedTree))
          .apply();
      if (!previousSource.isEmpty() && !previousSource.equals(selectedTree.toString())) {
        try { getContentResolver().releasePersistableUriPermission(Uri.parse(previousSource),
            Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
      }
      final String result = "Imported " + copied + " files, " + copiedBytes + " bytes; checksums: "
          + !expected.isEmpty();
      Log.i("PostalImport", result);
      runOnUiThread(() -> {
        busy = false;
        choose.setEnabled(true);
        cancel.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        status.setText(Language.t("Готово! Файлы проверены и подготовлены. Нажми «Играть»."));
        play.setVisibility(View.VISIBLE);
      });
      return;
    } catch (Exception error) {
      failure = error;
    }
    // Failure path: remove staging, then restore the UI. Play is shown again only if the installed
    // copy is still ready, and a cancel gets its own message.
    final Exception finalFailure = failure;
    Log.e("PostalImport", "Import failed", finalFailure);
    try { GameData.removePrivateTree(getFilesDir(), "Postal2.importing"); }
    catch (IOException cleanupError) { Log.w("PostalImport", "Staging cleanup", cleanupError); }
    runOnUiThread(() -> {
      busy = false;
      choose.setEnabled(true);
      cancel.setVisibility(View.GONE);
      progress.setVisibility(View.GONE);
      play.setVisibility(GameData.ready(target()) ? View.VISIBLE : View.GONE);
      status.setText(finalFailure instanceof InterruptedIOException
          ? Language.t("Подготовка отменена. Прежние игровые файлы сохранены.")
          : Language.t("Не удалось подготовить игру: ") + finalFailure.getMessage());
    });
  }

  /**
   * Kills every process with this app's uid whose name is the package name plus :game; a null
   * process list means there is nothing to stop.
   */
  private void stopGameProcess() {
    android.app.ActivityManager activityManager = (android.app.ActivityManager)
        getSystemService(ACTIVITY_SERVICE);
    List<android.app.ActivityManager.RunningAppProcessInfo> processes =
        activityManager.getRunningAppProcesses();
    if (processes == null) return;
    for (android.app.ActivityManager.RunningAppProcessInfo process : processes)
      if (process.uid == android.os.Process.myUid()
          && process.processName.equals(getPackageName() + ":game"))
        android.os.Process.killProcess(process.pid);
  }

  /**
   * Swaps staging into place. User mods from the current install are copied into staging first.
   * Then current is renamed to Postal2.previous, and staging is renamed to current. If the second
   * rename fails, previous is renamed back; if even that fails, the old data stays in
   * Postal2.previous, where recoverPrevious finds it on the next start.
   */
  private void commit(File staging) throws IOException {
    File previousMods = modsFolder();
    File stagingMods = new File(staging, "Mods");
    if (previousMods.isDirectory()) copyMods(previousMods, stagingMods);
    ensureModsTree(stagingMods);
    // A leftover Postal2.previous from an earlier run would make the rename below fail, so it is
    // removed first.
    GameData.removePrivateTree(getFilesDir(), "Postal2.previous");
    File previous = GameData.child(getFilesDir(), "Postal2.previous");
    File current = target();
    boolean hadCurrent = current.exists();
    if (hadCurrent && !current.renameTo(previous))
      throw new IOException(Language.t("Не удалось сохранить прежние файлы"));
    if (!staging.renameTo(current)) {
      if (hadCurrent && !previous.renameTo(current))
        throw new IOException(Language.t("Не удалось установить файлы. Прежняя версия сохранена в Postal2.previous"));
      throw new IOException(Language.t("Не удалось завершить подготовку; прежняя версия восстановлена"));
    }
    // A cleanup failure is only logged, because the new install is already in place.
    try { GameData.removePrivateTree(getFilesDir(), "Postal2.previous"); }
    catch (IOException cleanup) { Log.w("PostalImport", "Old data cleanup postponed", cleanup); }
  }

  /**
   * Same tree as ensureMods, but failures throw, so a commit never installs data without a Mods
   * folder.
   */
  private void ensureModsTree(File folder) throws IOException {
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create Mods folder");
    for (String child : new String[] {"Textures", "System", "Maps"}) {
      File nested = new File(folder, child);
      if (!nested.isDirectory() && !nested.mkdirs()) throw new IOException("Could not create Mods/" + child);
    }
  }

  /**
   * Recursive copy that overwrites same-named files; a folder whose listing returns null is
   * skipped.
   */
  private void copyMods(File source, File destination) throws IOException {
    if (!destination.exists() && !destination.mkdirs()) throw new IOException("Could not preserve Mods folder");
    File[] entries = source.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      File output = new File(destination, entry.getName());
      if (entry.isDirectory()) copyMods(entry, output);
      else try (java.io.InputStream input = new FileInputStream(entry);
                java.io.OutputStream fileOutput = new FileOutputStream(output)) {
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) fileOutput.write(buffer, 0, read);
      }
    }
  }

  /**
   * Restores Postal2.previous when a commit stopped between its two renames, leaving no current
   * folder but a ready previous one.
   */
  private void recoverPrevious() {
    File previous = new File(getFilesDir(), "Postal2.previous");
    if (!target().exists() && GameData.ready(previous) && !previous.renameTo(target()))
      Log.w("PostalImport", "Previous installation could not be restored");
  }

  /**
   * Checks the data, ensures the Mods folders, reads the language from android-language.txt (ru
   * when the file is absent) and configures it, then starts the game activity and finishes the
   * launcher. When that language has no pack, the launcher falls back to ru with a notice instead
   * of launching.
   */
  private void launchGame() {
    if (!GameData.ready(target())) {
      status.setText(Language.t("Нужны файлы игры. Выбери полную папку Postal2."));
      return;
    }
    try {
      ensureMods();
      File requested = new File(getFilesDir(), "android-language.txt");
      String selected = requested.isFile()
          ? new String(Files.readAllBytes(requested.toPath()), StandardCharsets.UTF_8).trim() : "ru";
      if (!GameLanguages.scan(target()).containsKey(selected)) {
        // The chosen language's files are missing: fall back to Russian
        // instead of launching with an incomplete language profile.
        Language.select(this, "ru");
        stopGameProcess();
        buildUi();
        updateReady();
        if (GameLanguages.scan(target()).containsKey("ru")) {
          GameLanguages.configure(getFilesDir(), target(), "ru");
        }
        new AlertDialog.Builder(this)
            .setMessage("Файлы для этого языка не найдены. Используйте Steam-версию")
            .setPositiveButton("OK", null).show();
        return;
      }
      GameLanguages.configure(getFilesDir(), target(), selected);
    } catch (IOException error) {
      // Shows the exception's class and message, and the game is not started.
      status.setText(error.toString());
      return;
    }
    // The GPU fallback is prepared after the language setup has succeeded, right before the game
    // starts.
    Diagnostics.prepareGpuFallback(this);
    Intent intent = new Intent(this, GameActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    // During an import, back cancels instead of leaving, so the worker still removes staging and
    // resets the UI.
    if (busy) {
      cancelled.set(true);
      status.setText(Language.t("Отменяем подготовку…"));
    } else super.onBackPressed();
  }

  /**
   * One file to copy: its document URI, its slash path from the game root, and its size, or -1
   * when the size is unknown.
   */
  private static final class Item {
    final Uri uri;
    final String path;
    final long size;
    Item(Uri uri, String path, long size) { this.uri = uri; this.path = path; this.size = size; }
  }

  /**
   * One row of a child-documents query; directory() compares the MIME type with the standard
   * directory type.
   */
  private static final class Doc {
    final String id;
    final String name;
    final String mime;
    final long size;
    Doc(String id, String name, String mime, long size) {
      this.id = id; this.name = name; this.mime = mime; this.size = size;
    }
    boolean directory() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(mime); }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    // Only the path is stored; onCreate accepts it back only from the report folder.
    if (pendingReport != null) state.putString("pendingReport", pendingReport.getAbsolutePath());
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    // Together with shutdownNow, which interrupts a running task, this makes the worker's next
    // checkCancel throw and end the current job.
    cancelled.set(true);
    Diagnostics.stop();
    worker.shutdownNow();
    super.onDestroy();
  }
}
