/*
 * Tests of detecting a text language from .int files, of scanning a game folder for language packs
 * and their voice folders, and of writing the chosen language's config. The texts helper writes
 * the same bytes to both Postal2Game and GameTypes under a given extension, so each detection sees
 * matching files.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class GameLanguagesTest {
  private static final String RUSSIAN = "Title=Нажмите огонь, чтобы начать новую игру\n";
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * A fresh complete fixture in a new temp folder, with both base texts replaced.
   */
  private File game(String baseText) throws IOException {
    File game = App.game(temp.newFolder());
    App.write(new File(game, "System/Postal2Game.int"), baseText);
    App.write(new File(game, "System/GameTypes.int"), baseText);
    return game;
  }

  private static void texts(File system, String extension, byte[] data) throws IOException {
    system.mkdirs();
    Files.write(new File(system, "Postal2Game." + extension).toPath(), data);
    Files.write(new File(system, "GameTypes." + extension).toPath(), data);
  }

  @Test public void intTextDetection() throws Exception {
    assertEquals("en", GameLanguages.intLanguage(new File(game(App.ENGLISH_TEXT), "System")));
    // ASCII text of run-together words gives an empty code rather than "en".
    assertEquals("", GameLanguages.intLanguage(new File(game("PressFireToStart=StartNewGameNowOkay\n"), "System")));
    assertEquals("ru", GameLanguages.intLanguage(new File(game(RUSSIAN), "System")));
    // The Russian title followed by 24 Chinese characters gives "zh", not "ru".
    assertEquals("zh", GameLanguages.intLanguage(new File(game(RUSSIAN + "Hint=" + "游戏开始".repeat(6) + "\n"), "System")));
    // Letters such as ş, ı and ğ lead to "tr".
    assertEquals("tr", GameLanguages.intLanguage(new File(game("Başlık=Yeni oyuna başlamak için ateşe basın, ışıkları açığa çıkar\n"), "System")));
    // German umlauts (and French cedillas) are no sign of Turkish.
    assertEquals("", GameLanguages.intLanguage(new File(game("Titel=Drücke Feuer für ein neues Spiel über schöne Brücken, Größe, Übung, Öl, Müll, Öfen und Glück\n"), "System")));
    File encoded = new File(temp.newFolder(), "System");
    // The same Russian text as windows-1251 bytes, and then as UTF-16LE with a byte order mark, is
    // still found, so detection does not assume UTF-8.
    texts(encoded, "int", RUSSIAN.getBytes(Charset.forName("windows-1251")));
    assertEquals("ru", GameLanguages.intLanguage(encoded));
    byte[] utf16 = ("\uFEFF" + RUSSIAN).getBytes(StandardCharsets.UTF_16LE);
    texts(encoded, "int", utf16);
    assertEquals("ru", GameLanguages.intLanguage(encoded));
  }

  @Test public void scan() throws Exception {
    File game = game(RUSSIAN);
    // The de pack has .det texts and a voice file under its own Sounds, the english pack lives
    // under Localization, and the folder named fr holds Russian text.
    texts(new File(game, "Languages/de/System"), "det", "Titel=Neues Spiel".getBytes(StandardCharsets.UTF_8));
    App.write(new File(game, "Languages/de/Sounds/DudeDialog.uax"), "voice");
    texts(new File(game, "Localization/english/System"), "int", App.ENGLISH_TEXT.getBytes(StandardCharsets.UTF_8));
    texts(new File(game, "Languages/fr/System"), "int", RUSSIAN.getBytes(StandardCharsets.UTF_8));
    App.write(new File(game, "Sounds/Dialog.uax"), "voice");
    Map<String, GameLanguages.Pack> packs = GameLanguages.scan(game);
    // Only en, de and ru appear, in that order, so no pack is listed under the folder name fr.
    assertEquals("[en, de, ru]", packs.keySet().toString());
    // ru's voice is the base Sounds folder, which holds Dialog.uax.
    assertEquals(new File(game, "Sounds"), packs.get("ru").voice);
    assertEquals("Localization/english/System", game.toPath().relativize(packs.get("en").system.toPath()).toString());
    // en has no voice folder of its own and takes the base voice's language, ru.
    assertNull(packs.get("en").voice);
    assertEquals("ru", packs.get("en").voiceLanguage);
    assertEquals("de", packs.get("de").voiceLanguage);
    // A voice-language.txt beside a pack borrows another pack's voice.
    App.write(new File(game, "Localization/english/voice-language.txt"), "de\n");
    assertEquals(new File(game, "Languages/de/Sounds"), GameLanguages.scan(game).get("en").voice);
  }

  @Test public void configure() throws Exception {
    File game = game(App.ENGLISH_TEXT);
    texts(new File(game, "Languages/de/System"), "det", "Titel=Neues Spiel".getBytes(StandardCharsets.UTF_8));
    File out = temp.newFolder();
    // de has .det texts but no voice files here, so the config names its System folder relative to
    // the game, an empty voice and voice_language en from the English base text.
    GameLanguages.configure(out, game, "de");
    assertEquals("code=de\nsystem=Languages/de/System\nextension=det\nvoice=\nvoice_language=en\n",
        App.read(new File(out, "android-game-language.cfg")));
    assertTrue(App.read(new File(out, "android-language-status.txt")).endsWith("voice_pack=base-language fallback\n"));
    try {
      GameLanguages.configure(out, game, "ru");
      fail("configured a missing language");
    } catch (IOException missing) {
      // ru is absent from this English-only game, so configure throws with GameLanguages.MISSING
      // as its message.
      assertEquals(GameLanguages.MISSING, missing.getMessage());
    }
    // The failed call wrote no ru config over the de one.
    assertFalse(App.read(new File(out, "android-game-language.cfg")).contains("code=ru"));
  }
}
