/*
 * Checks that a directory holds a usable game install, and provides path helpers for that check
 * and for cleanup. validate runs its checks in a fixed order: five core packages in System, a
 * config chosen from Default.ini or the file named by its EXEName, a user config, six non-empty
 * content folders, then the Entry map and the startup map. ready turns any failure into false.
 * find does case-insensitive lookups for every step, child refuses names that leave a folder, and
 * ini reads single values from the chosen config.
 */
package org.obdania.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Validates Postal 2 game data. */
public final class GameData {
    public static final String[] FOLDERS = {
        "Animations", "KarmaData", "Maps", "Movies", "Music", "Sounds", "StaticMeshes", "System", "Textures", "Mods",
    };

    private GameData() {}

    /**
     * Reserves 4 GiB in compact mode and 5 GiB otherwise, or the payload plus 256 MiB when that is
     * larger. So a 10 GiB payload needs 10.25 GiB, and a 1 GiB compact payload needs 4 GiB.
     * Math.addExact throws ArithmeticException rather than wrapping near Long.MAX_VALUE.
     */
    public static long requiredFreeBytes(long payloadBytes, boolean compact) {
        long defaultReserve = compact ? 4L * 1024 * 1024 * 1024 : 5L * 1024 * 1024 * 1024;
        return Math.max(defaultReserve, Math.addExact(payloadBytes, 256L * 1024 * 1024));
    }

    public static boolean isGameFolder(String component) {
        if (component.equalsIgnoreCase("Languages") || component.equalsIgnoreCase("Localization")) return true;
        for (String folder : FOLDERS) if (folder.equalsIgnoreCase(component)) return true;
        return false;
    }

    /**
     * Rejects empty names, '.', '..', names with separators and names with NUL before any path is
     * built; the canonical-prefix test then rejects anything that still resolves outside root.
     */
    public static File child(File root, String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException(Language.t("Недопустимое имя файла: ") + name);
        }
        File file = new File(root, name);
        String prefix = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) throw new IOException(Language.t("Файл вне папки импорта"));
        return file;
    }

    /**
     * Returns the first entry whose name matches ignoring case. If nothing matches or parent can't
     * be listed, the returned File may not exist, so callers test isFile or isDirectory
     * themselves.
     */
    public static File find(File parent, String name) {
        File[] children = parent.listFiles();
        if (children != null) for (File child : children) if (child.getName().equalsIgnoreCase(name)) return child;
        return new File(parent, name);
    }

    /**
     * Accepts only a regular file of at least 36 bytes whose first four bytes equal a fixed
     * signature.
     */
    public static void checkPackage(File file) throws IOException {
        if (!file.isFile() || file.length() < 36) throw new IOException(Language.t("Отсутствует или повреждён файл ") + file.getName());
        try (InputStream in = new FileInputStream(file)) {
            if (in.read() != 0xC1 || in.read() != 0x83 || in.read() != 0x2A || in.read() != 0x9E) {
                throw new IOException(Language.t("Неверный формат игрового пакета: ") + file.getName());
            }
        }
    }

    /**
     * Returns the trimmed value of the first matching key inside the wanted section, matching both
     * names ignoring case, or fallback if the file or key is absent. Lines without '=' or starting
     * with '=' are skipped. For example, '[URL]' followed by 'MapExt = fuk' gives 'fuk'.
     */
    public static String ini(File file, String wantedSection, String wantedKey, String fallback) throws IOException {
        if (!file.isFile()) return fallback;
        String section = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) section = line.equalsIgnoreCase("[" + wantedSection + "]") ? line : "";
                else if (section.length() != 0) {
                    int equal = line.indexOf('=');
                    if (equal > 0 && line.substring(0, equal).trim().equalsIgnoreCase(wantedKey)) {
                        return line.substring(equal + 1).trim();
                    }
                }
            }
        }
        return fallback;
    }

    public static void validate(File gameDir) throws IOException {
        File system = find(gameDir, "System");
        for (String name : new String[]{"Core.u", "Engine.u", "FPSGame.u", "Postal2Game.u", "GameTypes.u"}) {
            checkPackage(find(system, name));
        }
        File selected = find(system, "Default.ini");
        String exe = ini(selected, "URL", "EXEName", "Postal2.exe");
        int dot = exe.lastIndexOf('.');
        // Swaps EXEName's extension for .ini, so Postal2.exe gives Postal2.ini. child throws if
        // EXEName carries a path. The module file replaces Default.ini only when it exists.
        File module = find(system, child(system, dot >= 0 ? exe.substring(0, dot) + ".ini" : exe + ".ini").getName());
        if (module.isFile()) selected = module;
        if (!selected.isFile()) throw new IOException(Language.t("Нужен System/Postal2.ini или Default.ini"));
        if (!find(system, "User.ini").isFile() && !find(system, "DefUser.ini").isFile()) {
            throw new IOException(Language.t("Нужен System/User.ini или DefUser.ini"));
        }
        for (String name : new String[]{"Maps", "Textures", "StaticMeshes", "Animations", "Sounds", "Music"}) {
            File directory = find(gameDir, name);
            String[] children = directory.list();
            // list() returns null for a missing or unreadable folder, so that also counts as
            // failure.
            if (!directory.isDirectory() || children == null || children.length == 0) {
                throw new IOException(Language.t("Пустая или отсутствующая папка ") + name);
            }
        }
        // LocalMap may carry a path and an extension: ..\Maps\Startup.fuk becomes Startup. The map
        // is then looked up with MapExt, not with its own extension.
        String local = ini(selected, "URL", "LocalMap", "Entry").replace('\\', '/');
        local = local.substring(local.lastIndexOf('/') + 1);
        int mapDot = local.lastIndexOf('.');
        String map = mapDot >= 0 ? local.substring(0, mapDot) : local;
        String ext = ini(selected, "URL", "MapExt", "fuk");
        File maps = find(gameDir, "Maps");
        checkPackage(find(maps, child(maps, "Entry." + ext).getName()));
        checkPackage(find(maps, child(maps, map + "." + ext).getName()));
    }

    public static boolean ready(File gameDir) {
        try {
            validate(gameDir);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only three fixed working-folder names are accepted, and the parent's canonical path becomes
     * the prefix every deleted entry must keep.
     */
    public static void removePrivateTree(File parent, String name) throws IOException {
        if (!(name.equals("Postal2.importing") || name.equals("Postal2.previous") || name.equals("Mods.sync"))) {
            throw new IOException(Language.t("Недопустимая папка очистки"));
        }
        remove(child(parent, name), parent.getCanonicalPath() + File.separator);
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Each entry is
     * rechecked, so an entry resolving outside the prefix stops the removal with an exception, and
     * entries already removed stay removed.
     */
    private static void remove(File file, String prefix) throws IOException {
        if (!file.exists()) return;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException(Language.t("Папка очистки вне хранилища игры"));
        }
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child, prefix);
        if (!file.delete()) throw new IOException(Language.t("Не удалось очистить ") + file.getName());
    }
}
