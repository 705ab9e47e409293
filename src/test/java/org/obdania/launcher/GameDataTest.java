/*
 * Plain JUnit tests of GameData's checks on a game folder, of its resolution of a single child
 * name, and of removing private working trees under the files directory. Each test works in a
 * TemporaryFolder. validate is walked from App.game's complete fixture one broken detail at a
 * time, alternating refused and accepted states.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class GameDataTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Passes only when validate throws IOException, and an acceptance fails with the case named.
   */
  private static void refused(File game, String why) {
    try {
      GameData.validate(game);
      fail("accepted: " + why);
    } catch (IOException expected) {
    }
  }

  @Test public void validate() throws Exception {
    File game = App.game(temp.newFolder("game"));
    GameData.validate(game);
    // The executable's own ini replaces Default.ini, and its start map must be there too.
    App.write(new File(game, "System/Default.ini"), "[URL]\nEXEName=Game.exe\n");
    // LocalMap is a backslash path relative to System that points at Maps/Start.fuk, which does
    // not exist yet.
    App.write(new File(game, "System/Game.ini"), "[URL]\nLocalMap=..\\Maps\\Start.fuk\n");
    refused(game, "missing start map");
    App.pack(new File(game, "Maps/Start.fuk"));
    GameData.validate(game);
    // A parent step in EXEName is refused on its own, with nothing else changed.
    App.write(new File(game, "System/Default.ini"), "[URL]\nEXEName=../Game.exe\n");
    refused(game, "EXEName outside System");
    App.write(new File(game, "System/Default.ini"), "");
    new File(game, "System/User.ini").delete();
    refused(game, "no User.ini");
    // DefUser.ini stands in for the deleted User.ini.
    App.write(new File(game, "System/DefUser.ini"), "");
    GameData.validate(game);
    new File(game, "Music/a.dat").delete();
    refused(game, "empty Music");
    App.write(new File(game, "Music/a.dat"), "x");
    // A file longer than 36 bytes with the wrong leading bytes is refused, and the next step shows
    // that the right four bytes alone are refused as too short.
    App.write(new File(game, "System/Engine.u"), "not a package, but longer than 36 bytes");
    refused(game, "bad package signature");
    Files.write(new File(game, "System/Engine.u").toPath(), new byte[] {(byte) 0xC1, (byte) 0x83, 0x2A, (byte) 0x9E});
    refused(game, "short package");
    // ready answers false instead of throwing for the same broken folder.
    assertFalse(GameData.ready(game));
  }

  @Test public void childRefusesNamesThatLeaveTheFolder() throws Exception {
    File root = temp.newFolder("root");
    assertEquals(new File(root, "System"), GameData.child(root, "System"));
    Files.createSymbolicLink(new File(root, "link").toPath(), temp.newFolder("outside").toPath());
    // Refused: the empty name, dot names, either separator, an embedded NUL, and a symbolic link
    // that leads out of root.
    for (String name : new String[] {"", ".", "..", "a/b", "a\\b", "a\0b", "link"}) {
      try {
        GameData.child(root, name);
        fail("accepted " + name);
      } catch (IOException expected) {
      }
    }
  }

  @Test public void removePrivateTree() throws Exception {
    File parent = temp.newFolder("files");
    App.write(new File(parent, "Postal2.previous/System/Core.u"), "x");
    GameData.removePrivateTree(parent, "Postal2.previous");
    assertFalse(new File(parent, "Postal2.previous").exists());
    // Removing a tree that does not exist is no error.
    GameData.removePrivateTree(parent, "Mods.sync");
    File kept = App.write(new File(parent, "Postal2/System/Core.u"), "x");
    try {
      // The install's own name is refused even though the tree exists.
      GameData.removePrivateTree(parent, "Postal2");
      fail("removed the install");
    } catch (IOException expected) {
    }
    File outside = App.write(new File(temp.getRoot(), "outside.txt"), "x");
    new File(parent, "Postal2.importing").mkdir();
    Files.createSymbolicLink(new File(parent, "Postal2.importing/link").toPath(), outside.toPath());
    try {
      // A link inside the tree to a file outside is refused, and the final assertion checks that
      // the outside file and the install are both untouched.
      GameData.removePrivateTree(parent, "Postal2.importing");
      fail("followed a link out of the files directory");
    } catch (IOException expected) {
    }
    assertTrue(kept.isFile() && outside.isFile());
  }
}
