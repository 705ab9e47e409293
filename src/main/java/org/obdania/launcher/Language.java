/*
 * Keeps the launcher's interface language and turns Russian interface strings into English
 * whenever a language other than Russian is chosen. load reads a language code from
 * android-language.txt in the app files directory and checks it with GameLanguages.known. select
 * checks a new code, saves it to the same file and updates the two volatile fields. t reads those
 * fields on every call and uses the Russian text as the key into a fixed table built once in the
 * static initializer. Until load or select succeeds, the fields keep their Russian defaults, so t
 * returns its argument unchanged.
 */
package org.obdania.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Текст лаунчера. По умолчанию русский. */
final class Language {
    /**
     * True for any accepted code other than "ru", so every non-Russian language uses the one
     * English table. volatile makes a value written by one thread visible to reads on other
     * threads.
     */
    private static volatile boolean english;
    /**
     * Holds either "ru" or a code that GameLanguages.known accepted, because load and select only
     * ever store such values.
     */
    private static volatile String selectedCode = "ru";

    /**
     * Returns true only when the file can be read and holds a known code. A file containing "xx\n"
     * trims to "xx", so selectedCode becomes "ru", english becomes false and the result is false.
     */
    static boolean load(Context context) {
        try {
            // trim strips the newline that select appends, along with any surrounding whitespace,
            // before the code is checked.
            String code = new String(
                Files.readAllBytes(new File(context.getFilesDir(), "android-language.txt").toPath()),
                StandardCharsets.UTF_8
            ).trim();
            selectedCode = GameLanguages.known(code) ? code : "ru";
            english = !selectedCode.equals("ru");
            return GameLanguages.known(code);
        } catch (IOException ignored) {
            // A missing or unreadable file resets only english. selectedCode keeps whatever value
            // it held earlier in the process.
            english = false;
            return false;
        }
    }

    static boolean english() {
        return english;
    }

    static String code() {
        return selectedCode;
    }

    // Русский текст служит ключом; без перевода возвращается как есть.
    static String t(String russianText) {
        // Keys must match exactly, including trailing spaces and punctuation. With english true,
        // t("Играть") returns "Play", but t("Не удалось открыть") without its trailing space
        // matches no key and comes back unchanged.
        return english ? ENGLISH_TEXTS.getOrDefault(russianText, russianText) : russianText;
    }

    /**
     * Rejects an unknown code before touching storage, so the file can never hold a value that
     * load would refuse.
     */
    static void select(Context context, String code) throws IOException {
        if (!GameLanguages.known(code)) throw new IOException("Invalid language");
        // The code is written to a temporary file in the same directory and then renamed over the
        // target. A write that fails partway therefore never leaves a truncated code in
        // android-language.txt.
        File temp = new File(context.getFilesDir(), "android-language.txt.tmp");
        File target = new File(context.getFilesDir(), "android-language.txt");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            // The trailing newline is harmless because load trims it away.
            output.write((code + "\n").getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to the storage device before the stream closes and the rename
            // happens, so the renamed file already holds the full contents.
            output.getFD().sync();
        }
        // renameTo signals failure by returning false, which is turned into an IOException here.
        // Because the fields below are set only after this line, the in-memory choice never moves
        // ahead of what is saved on disk.
        if (!temp.renameTo(target)) throw new IOException("Could not save language");
        // Both fields are set from the same code, giving the same result load would produce when
        // it reads this file back.
        english = !code.equals("ru");
        selectedCode = code;
    }

    /**
     * Maps exact Russian strings to their English versions and is only read through t. Any string
     * passed to t without an entry here shows in Russian even when english is true.
     */
    private static final Map<String, String> ENGLISH_TEXTS;

    static {
        // Some keys are fragments with leading or trailing spaces or punctuation. Each English
        // value keeps the same edges, e.g. " МБ свободного хранилища." maps to " MB of free
        // storage.", so the spacing comes out the same in both languages.
        Map<String, String> text = new HashMap<>();
        text.put("Не удалось создать папку отчёта", "Could not create the report folder");
        text.put("Не найдено приложение для открытия ссылки", "No application can open this link");
        text.put("Помогите улучшить порт", "Help improve the port");
        // Long keys must match character for character, including the embedded "\n\n". Editing the
        // Russian text here without changing the argument passed to t makes the lookup miss.
        text.put("При вылетах, зависаниях и других ошибках отправляйте логи в Telegram: @exampledev.\n\nВ настройках игры откройте «ЛОГИ», включите запись и повторите ошибку. Затем сохраните отчёт. По возможности укажите модель телефона и что произошло.",
            "For crashes, freezes or other problems, send logs on Telegram: @exampledev.\n\nOpen LOGS in the game settings, enable recording and reproduce the problem. Then save a report. If possible, include your phone model and what happened.");
        text.put("Понятно, начать игру", "Got it, start game");
        text.put("Port by Example Dev. Открыть Telegram", "Port by Example Dev. Open Telegram");
        text.put("Недопустимое имя файла: ", "Invalid file name: ");
        text.put("Файл вне папки импорта", "File is outside the import folder");
        text.put("Отсутствует или повреждён файл ", "Missing or damaged file: ");
        text.put("Неверный формат игрового пакета: ", "Invalid game package format: ");
        text.put("Нужен System/Postal2.ini или Default.ini", "System/Postal2.ini or Default.ini is required");
        text.put("Нужен System/User.ini или DefUser.ini", "System/User.ini or DefUser.ini is required");
        text.put("Пустая или отсутствующая папка ", "Empty or missing folder: ");
        text.put("Недопустимая папка очистки", "Invalid cleanup folder");
        text.put("Папка очистки вне хранилища игры", "Cleanup folder is outside game storage");
        text.put("Не удалось очистить ", "Could not clean up: ");
        text.put("POSTAL 2  //  ПОДГОТОВКА ИГРЫ", "POSTAL 2  //  GAME SETUP");
        text.put("Нужна полная папка установленной PC-версии POSTAL 2: System, Maps, Textures и остальные игровые данные. ZIP сначала распакуй.",
            "You need the full installed PC version of POSTAL 2: System, Maps, Textures and the other game data. Extract ZIP archives first.");
        text.put("Положи папку, например, в Download/Postal2. Нажми «Выбрать папку», открой Postal2 и разреши доступ в системном окне.",
            "Place the folder in Download/Postal2, for example. Tap Choose folder, open Postal2 and allow access in the system dialog.");
        text.put("Папка пока не выбрана", "No folder selected yet");
        text.put("Выбрать папку Postal2", "Choose Postal2 folder");
        text.put("Открыть папку модов", "Open mods folder");
        text.put("Играть", "Play");
        text.put("Логи", "Logs");
        text.put("Отменить подготовку", "Cancel setup");
        text.put("Отменяем подготовку…", "Cancelling setup…");
        text.put("Движок уже находится в APK. Подготовка проверяет и копирует ресурсы в хранилище игры; исходная папка остаётся без изменений. Понадобится дополнительное место под её копию.",
            "The engine is included in the APK. Setup verifies and copies resources to game storage. Your source folder stays unchanged. You need additional storage for the copy.");
        text.put("Запись запуска: ", "Startup recording: ");
        text.put("ВКЛ", "ON");
        text.put("ВЫКЛ", "OFF");
        text.put(" (на следующий запуск)", " (next launch)");
        text.put("Сохранить отчёт в файл…", "Save report to file…");
        text.put("Поделиться отчётом…", "Share report…");
        text.put("Логи и вылеты до запуска игры", "Startup logs and crashes");
        text.put("Закрыть", "Close");
        text.put("Отчёт уже собирается", "A report is already being collected");
        text.put("Собираем отчёт о запуске и завершениях игры…", "Collecting startup and game exit diagnostics…");
        text.put("Отчёт готов. Выбери, куда сохранить или отправить ZIP.", "Report ready. Choose where to save or share the ZIP.");
        text.put("Отправить логи POSTAL 2", "Share POSTAL 2 logs");
        text.put("Нет приложения для отправки или сохранения. Отчёт подготовлен; установи файловый менеджер или приложение для отправки.",
            "No app is available to save or share. The report is ready; install a file manager or sharing app.");
        text.put("Не удалось собрать отчёт: ", "Could not collect report: ");
        text.put("Источник: ", "Source: ");
        text.put("Файлы подготовлены. Можно играть.", "Game files are ready. You can play.");
        text.put("Игровые данные ещё не подготовлены.", "Game data has not been prepared yet.");
        text.put("Прошлая подготовка прервалась. Выбери папку ещё раз — начнём заново.", "Previous setup was interrupted. Choose the folder again to restart setup.");
        text.put("Не найден системный выбор папки. Включи приложение «Файлы» и попробуй снова.", "System folder picker not found. Enable the Files app and try again.");
        text.put("Сохранение отчёта отменено.", "Report saving cancelled.");
        text.put("Отчёт недоступен. Собери его ещё раз через «Логи».", "Report unavailable. Collect it again from Logs.");
        text.put("Не удалось открыть файл", "Could not open file");
        text.put("ZIP с логами сохранён. Отправь его вместе с моделью телефона и описанием ошибки.",
            "Log ZIP saved. Send it with your phone model and a description of the problem.");
        text.put("Не удалось сохранить отчёт: ", "Could not save report: ");
        text.put("Выбор отменён. Можно выбрать папку снова.", "Selection cancelled. You can choose a folder again.");
        text.put("Проверяем содержимое папки…", "Checking folder contents…");
        text.put("Не удалось прочитать папку. Выбери её заново и разреши доступ.", "Could not read the folder. Select it again and allow access.");
        text.put("Имена различаются только регистром: ", "Names differ only in letter case: ");
        text.put("Нет доступа к папке. Выбери её снова и нажми «Разрешить».", "No access to folder. Select it again and tap Allow.");
        text.put("Слишком глубокая или циклическая структура папок", "Folder structure is too deep or contains a cycle");
        text.put("В папке слишком много файлов", "Too many files in folder");
        text.put("Не удалось открыть список файлов", "Could not open file list");
        text.put("Слишком большой список контрольных сумм", "Checksum list is too large");
        text.put("Повреждён список контрольных сумм", "Checksum list is damaged");
        text.put("Неверный путь в списке файлов", "Invalid path in file list");
        text.put("Повтор файла в списке контрольных сумм", "Duplicate file in checksum list");
        text.put("Пустой список контрольных сумм", "Empty checksum list");
        text.put("Подготовка отменена", "Setup cancelled");
        text.put("Выбери саму папку игры, содержащую System", "Select the game folder containing System");
        text.put("В выбранной папке нет System. Выбери полную папку Postal2, не архив и не папку исходников Rust.",
            "The selected folder has no System folder. Select the full Postal2 game folder, rather than an archive or Rust source code.");
        // The pair "Не хватает " and ". Нужна полная установленная игра." are fragments whose
        // English values begin and end the same way. "Не хватает " becomes "Missing: ".
        text.put("Не хватает ", "Missing: ");
        text.put(". Нужна полная установленная игра.", ". A complete installed game is required.");
        text.put("Не хватает файла из комплекта: ", "Missing required file: ");
        // The English value ends in "at least " with a trailing space, matching the Russian key's
        // final space, so whatever text follows keeps its spacing.
        text.put("Недостаточно места: для подготовки нужно минимум ", "Not enough space. Setup requires at least ");
        text.put(" МБ свободного хранилища.", " MB of free storage.");
        text.put("Не удалось создать папку подготовки", "Could not create setup folder");
        text.put("Не удалось создать папку ", "Could not create folder: ");
        text.put("Не удалось открыть ", "Could not open: ");
        text.put("Подготовка: ", "Preparing: ");
        text.put(" файлов • ", " files • ");
        // This key includes a newline, so it only matches an argument that also ends in "\n".
        text.put(" МБ\n", " MB\n");
        text.put("Файл скопирован не полностью: ", "File copy is incomplete: ");
        text.put("Контрольная сумма не совпала: ", "Checksum mismatch: ");
        text.put("Завершаем подготовку…", "Finishing setup…");
        text.put("Готово! Файлы проверены и подготовлены. Нажми «Играть».", "Ready! Files verified and prepared. Tap Play.");
        text.put("Подготовка отменена. Прежние игровые файлы сохранены.", "Setup cancelled. Previous game files were kept.");
        text.put("Не удалось подготовить игру: ", "Could not prepare game: ");
        text.put("Не удалось сохранить прежние файлы", "Could not preserve previous files");
        text.put("Не удалось установить файлы. Прежняя версия сохранена в Postal2.previous", "Could not install files. Previous version kept in Postal2.previous");
        text.put("Не удалось завершить подготовку; прежняя версия восстановлена", "Could not finish setup; previous version restored");
        text.put("Нужны файлы игры. Выбери полную папку Postal2.", "Game files required. Select the full Postal2 folder.");
        // The mutable HashMap is referenced only by a local variable, so once the static
        // initializer finishes, the unmodifiable view is the only way to reach it and the table
        // stays fixed.
        ENGLISH_TEXTS = Collections.unmodifiableMap(text);
    }
}
