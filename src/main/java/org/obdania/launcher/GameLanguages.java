/*
 * Finds which interface-text and voice packs an install offers for each supported language, and
 * records the chosen one. scan walks LANGS in order, probes candidate System folders, keeps the
 * first whose text files fit the language, and pairs it with a dialog sound folder. The language
 * of the base System .int files, guessed by intLanguage, then overrides its own entry, and
 * voice-language.txt markers let one pack borrow another's voices. configure reruns scan and
 * writes the chosen pack as key=value settings.
 */
package org.obdania.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GameLanguages {
    static final String MISSING = "Файлы для этого языка не найдены. Используйте Steam-версию";

    /**
     * Each row holds a code, a display label, then text extensions tried in order; the first match
     * wins, so for Russian rus is tried before rut.
     */
    static final String[][] LANGS = {
        {"ru", "Русский", "rus", "rut"}, {"en", "English", "int"}, {"de", "Deutsch", "det", "deu"},
        {"fr", "Français", "frt", "fra"}, {"pl", "Polski", "pol"}, {"es", "Español", "est", "esu", "esn"},
        {"it", "Italiano", "itt", "ita"}, {"pt", "Português", "ptt", "por"}, {"cs", "Čeština", "cst", "ces"},
        {"hu", "Magyar", "hut", "hun"}, {"ja", "日本語", "jpt", "jpn"}, {"ko", "한국어", "kot", "kor"},
        {"zh", "简体中文", "chs"}, {"zt", "繁體中文", "cht"}, {"tr", "Türkçe", "tur"},
    };

    /**
     * One selectable language: its texts live in system with extension, and voice is null when no
     * voice folder was found. voiceLanguage names the language the voices are in, which can differ
     * from code when voices fall back to the base install.
     */
    static final class Pack {
        final String code;
        final String label;
        final String extension;
        final File system;
        final File voice;
        final String voiceLanguage;

        Pack(String code, String label, String extension, File system, File voice, String voiceLanguage) {
            this.code = code;
            this.label = label;
            this.extension = extension;
            this.system = system;
            this.voice = voice;
            this.voiceLanguage = voiceLanguage;
        }
    }

    static boolean known(String code) {
        for (String[] language : LANGS) {
            if (language[0].equals(code)) return true;
        }
        return false;
    }

    static String label(String code) {
        for (String[] language : LANGS) {
            if (language[0].equals(code)) return language[1];
        }
        return code;
    }

    /**
     * A byte-order mark picks UTF-16LE or UTF-16BE and is skipped. Otherwise strict UTF-8 is
     * tried, and any invalid byte sequence switches the whole file to windows-1251.
     */
    static String read(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
        } catch (CharacterCodingException ignored) {
            return new String(data, Charset.forName("windows-1251"));
        }
    }

    static boolean texts(File directory, String extension) {
        return GameData.find(directory, "Postal2Game." + extension).isFile()
            && GameData.find(directory, "GameTypes." + extension).isFile();
    }

    /**
     * Tries Postal2Game.int, then GameTypes.int, and returns "" when neither decides or both are
     * unreadable. Checks run in a fixed order, so a file with 21 CJK and 500 Cyrillic characters
     * still yields zh.
     */
    static String intLanguage(File system) {
        for (String name : new String[]{"Postal2Game.int", "GameTypes.int"}) {
            try {
                String text = read(GameData.find(system, name));
                int cyrillic = 0;
                int latin = 0;
                int cjk = 0;
                int turkish = 0;
                for (char value : text.toCharArray()) {
                    if ((value >= 'А' && value <= 'я') || value == 'Ё' || value == 'ё') cyrillic++;
                    if ((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z')) latin++;
                    if (value >= 0x3400 && value <= 0x9FFF) cjk++;
                    // Only letters that German and French lack count, so umlauts and cedillas
                    // don't mark a file as Turkish.
                    if ("ğşıİĞŞ".indexOf(value) >= 0) turkish++;
                }
                if (cjk > 20) return "zh";
                if (cyrillic > 20) return "ru";
                if (turkish > 10) return "tr";
                // Removes each line's text up to its first '=', so key names alone can't make a
                // translated file read as English.
                String valuesOnly = text.replaceAll("(?m)^[^=\\r\\n]*=", "").toLowerCase(Locale.ROOT);
                if (latin > 20 && (valuesOnly.contains("press ") || valuesOnly.contains("you ")
                    || valuesOnly.contains("new game") || valuesOnly.contains("please "))) return "en";
            } catch (IOException ignored) {
            }
        }
        return "";
    }

    /**
     * Any regular file whose lower-cased name contains dialog and ends in .uax marks a voice
     * folder.
     */
    static boolean voices(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).matches(".*dialog.*\\.uax")) return true;
        }
        return false;
    }

    static Map<String, Pack> scan(File gameDir) {
        Map<String, Pack> packs = new LinkedHashMap<>();
        File system = GameData.find(gameDir, "System");
        File sounds = GameData.find(gameDir, "Sounds");
        String systemText = intLanguage(system);
        for (String[] language : LANGS) {
            List<File> candidates = new ArrayList<>();
            // Candidates in priority order: Languages, then Localization, each under the code, the
            // label and the Steam name; then System/<code>; then System itself.
            for (String root : new String[]{"Languages", "Localization"}) {
                for (String name : new String[]{language[0], language[1], steamName(language[0])}) {
                    candidates.add(GameData.find(GameData.find(GameData.find(gameDir, root), name), "System"));
                }
            }
            candidates.add(GameData.find(system, language[0]));
            candidates.add(system);

            for (File directory : candidates) {
                if (!inside(gameDir, directory)) continue;
                int extensionIndex;
                for (extensionIndex = 2; extensionIndex < language.length; extensionIndex++) {
                    String extension = language[extensionIndex];
                    if (!texts(directory, extension)) continue;
                    // .int serves several languages, so it counts only when the detected language
                    // equals this row's code.
                    if (extension.equals("int") && !language[0].equals(intLanguage(directory))) continue;
                    File voice = null;
                    // Tries a Sounds folder beside the pack's System folder, then Sounds/<code>,
                    // then Sounds/<Steam name>. The base Sounds folder is excluded here.
                    for (File candidate : new File[]{
                        GameData.find(directory.getParentFile(), "Sounds"),
                        GameData.find(sounds, language[0]),
                        GameData.find(sounds, steamName(language[0])),
                    }) {
                        if (inside(gameDir, candidate) && !candidate.equals(sounds) && voices(candidate)) {
                            voice = candidate;
                            break;
                        }
                    }
                    // The base Sounds folder is used only when the install's own text language is
                    // this language.
                    if (voice == null && language[0].equals(systemText) && voices(sounds)) {
                        voice = sounds;
                    }
                    packs.put(language[0], new Pack(language[0], language[1], extension, directory,
                        voice, voice != null ? language[0] : systemText));
                    break;
                }
                // A value below language.length means a pack was stored, so the remaining
                // candidates are skipped.
                if (extensionIndex < language.length) break;
                // This fallback handles a localisation folder with only .int files. It is rejected
                // when detection differs from the code and says Russian, or the row is English;
                // otherwise it is accepted, even for "". For example, Languages/de/System reading
                // as en still becomes the de pack.
                if (!directory.equals(system) && texts(directory, "int")) {
                    String actual = intLanguage(directory);
                    if (!actual.equals(language[0]) && (actual.equals("ru") || language[0].equals("en"))) continue;
                    File voice = GameData.find(directory.getParentFile(), "Sounds");
                    if (!inside(gameDir, voice) || !voices(voice)) voice = null;
                    packs.put(language[0], new Pack(language[0], language[1], "int", directory,
                        voice, voice != null ? language[0] : systemText));
                    break;
                }
            }
        }
        // Replaces any entry found earlier for the detected language, while LinkedHashMap keeps
        // that key's position. A Turkish base install gets English as its voice language.
        if (known(systemText) && texts(system, "int")) {
            File voice = voices(sounds) ? sounds : null;
            String voiceLanguage = systemText.equals("tr") ? "en" : systemText;
            packs.put(systemText, new Pack(systemText, label(systemText), "int", system,
                voice, voiceLanguage));
        }
        // Iterates a snapshot while replacing values. Lookups see replacements made earlier in map
        // order, so a borrowed voice can pass along a chain. Unknown codes, absent packs and packs
        // without voices leave the entry unchanged.
        for (Map.Entry<String, Pack> entry : new ArrayList<>(packs.entrySet())) {
            Pack text = entry.getValue();
            try {
                File marker = GameData.find(text.system.getParentFile(), "voice-language.txt");
                if (!inside(gameDir, marker) || !marker.isFile()) continue;
                String code = read(marker).trim();
                Pack source = packs.get(code);
                if (!known(code) || source == null || source.voice == null) continue;
                packs.put(entry.getKey(), new Pack(text.code, text.label, text.extension, text.system,
                    source.voice, source.voiceLanguage));
            } catch (IOException ignored) {
            }
        }
        return packs;
    }

    static String steamName(String code) {
        switch (code) {
            case "ru": return "russian";
            case "en": return "english";
            case "de": return "german";
            case "fr": return "french";
            case "pl": return "polish";
            case "es": return "spanish";
            case "it": return "italian";
            case "pt": return "portuguese";
            case "zh": return "schinese";
            case "zt": return "tchinese";
            case "tr": return "turkish";
            default: return code;
        }
    }

    /**
     * The separator suffix makes parent itself, and a sibling such as game2 beside game, count as
     * outside; a canonicalisation failure also counts as outside.
     */
    static boolean inside(File parent, File child) {
        try {
            return child.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Paths are stored relative to the canonical game folder with forward slashes, and voice is
     * empty when the pack has none.
     */
    static void configure(File destination, File gameDir, String code) throws IOException {
        Pack pack = scan(gameDir).get(code);
        if (pack == null) {
            throw new IOException(MISSING);
        }
        String system = gameDir.getCanonicalFile().toPath()
            .relativize(pack.system.getCanonicalFile().toPath()).toString().replace('\\', '/');
        String voice = pack.voice == null ? "" : gameDir.getCanonicalFile().toPath()
            .relativize(pack.voice.getCanonicalFile().toPath()).toString().replace('\\', '/');
        String settings = "code=" + code + "\nsystem=" + system + "\nextension=" + pack.extension
            + "\nvoice=" + voice + "\nvoice_language=" + pack.voiceLanguage + "\n";
        // Writing to a temporary name and then moving it atomically means readers see the old
        // settings or the new ones in full; ATOMIC_MOVE throws where the file system can't do
        // this.
        File temporary = new File(destination, "android-game-language.cfg.tmp");
        Files.write(temporary.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), new File(destination, "android-game-language.cfg").toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The status file repeats the settings, adds whether a voice folder was selected, and is
        // written in place after the move.
        Files.write(new File(destination, "android-language-status.txt").toPath(),
            (settings + "text_pack_verified=true\nvoice_pack="
                + (pack.voice != null ? "selected" : "base-language fallback") + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }
}
