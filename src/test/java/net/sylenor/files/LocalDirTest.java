/*
 * Checks LocalDir's listing and navigation on a temporary folder tree. Each listing starts with a
 * .. entry followed by subfolders and files whose names end in .mp3 in any case; moving down or up
 * returns the new current path.
 */
package net.sylenor.files;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ListView;

import net.sylenor.App;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class LocalDirTest {

    @Test
    void listsFoldersAndMp3sAndMovesUpAndDown(@TempDir Path dir) throws Exception {
        // ListView needs the JavaFX toolkit running, even though it is never shown.
        App.toolkit();
        Path sub = Files.createDirectory(dir.resolve("sub"));
        // c.txt and a file named just mp3 must be left out; d.mp3 sits one level down in sub.
        for (String name : new String[] {"a.mp3", "B.MP3", "c.txt", "mp3", "sub/d.mp3"}) {
            Files.createFile(dir.resolve(name));
        }
        LocalDir local = LocalDir.getInstance();
        ListView<File> list = new ListView<>();
        assertEquals(dir.toString(), local.downOneDirectory(dir.toFile()));
        local.readCurrentDirectory(list);
        assertEquals(new File(".."), list.getItems().get(0));
        // Names are sorted before comparing, so the listing's own order is not part of the check.
        assertEquals(List.of("B.MP3", "a.mp3", "sub"), list.getItems().stream().skip(1).map(File::getName).sorted().toList());

        assertEquals(sub.toString(), local.downOneDirectory(sub.toFile()));
        local.readCurrentDirectory(list);
        assertEquals(List.of(new File(".."), sub.resolve("d.mp3").toFile()), List.copyOf(list.getItems()));
        // Going up from sub returns the parent folder's path and stays off the drive list.
        assertEquals(dir.toString(), local.upOneDirectory());
        assertFalse(local.isCurrentDirDriveList());
    }
}
