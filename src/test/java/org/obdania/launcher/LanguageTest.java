/*
 * Runs under Robolectric and checks Language. select saves a language code to android-language.txt
 * and switches Language.t. load reads that file back at start. An unknown code makes select throw
 * IOException and leaves both the file and the current code as they were.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
  @Test public void select() throws Exception {
    Language.select(App.app(), "en");
    assertEquals("en\n", App.read(App.files("android-language.txt")));
    // With English selected, a known Russian string is translated, and one without a translation
    // comes back unchanged.
    assertEquals("Play", Language.t("Играть"));
    assertEquals("Неизвестно", Language.t("Неизвестно"));
    try {
      Language.select(App.app(), "xx");
      fail("selected an unknown language");
    } catch (IOException expected) {
    }
    assertEquals("en\n", App.read(App.files("android-language.txt")));
    assertEquals("en", Language.code());
    Language.select(App.app(), "ru");
    assertEquals("Играть", Language.t("Играть"));
  }

  @Test public void load() throws Exception {
    Language.select(App.app(), "de");
    // The && means load runs only if the delete succeeded; a missing file makes load fail, and
    // english() is then false.
    assertFalse(App.files("android-language.txt").delete() && Language.load(App.app()));
    assertFalse(Language.english());
    App.write(App.files("android-language.txt"), "xx\n");
    // An unknown code in the file fails the load and leaves the language at "ru".
    assertFalse(Language.load(App.app()));
    assertEquals("ru", Language.code());
    // Spaces and the newline around the code are trimmed, and "de" counts as english().
    App.write(App.files("android-language.txt"), " de \n");
    assertTrue(Language.load(App.app()));
    assertTrue(Language.english());
    assertEquals("de", Language.code());
  }
}
