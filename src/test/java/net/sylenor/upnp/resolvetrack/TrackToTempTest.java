/*
 * Tests TrackToTemp.download copying a file: URL into a folder, naming the copy after the track
 * title plus the source's extension.
 */
package net.sylenor.upnp.resolvetrack;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sylenor.App;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Downloads go into the chosen folder only, named after the title and the URL's extension. */
public class TrackToTempTest {

    @Test
    void downloadStaysInTheFolder(@TempDir Path dir) throws Exception {
        App.toolkit();
        Path into = Files.createDirectory(dir.resolve("into"));
        Path flac = Files.writeString(dir.resolve("source.flac"), "sound");
        // The flac extension is kept, so the copy is Song.flac.
        assertTrue(TrackToTemp.download(App.track("Song", null, flac.toUri().toString()), into.toString()));
        assertEquals("sound", Files.readString(into.resolve("Song.flac")));

        Path longName = Files.writeString(dir.resolve("source.unknownext"), "x");
        // The unrecognised extension is replaced by .mp3.
        assertTrue(TrackToTemp.download(App.track("Other", null, longName.toUri().toString()), into.toString()));
        assertTrue(Files.exists(into.resolve("Other.mp3")));

        // A title that would leave the target folder makes the download return false, and nothing
        // is written beside the folder.
        assertFalse(TrackToTemp.download(App.track("../Escaped", null, flac.toUri().toString()), into.toString()));
        assertFalse(Files.exists(dir.resolve("Escaped.flac")));
    }
}
