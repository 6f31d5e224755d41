package net.sylenor.upnp.resolvetrack;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sylenor.App;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Downloads go into the chosen folder only, named after the title and the URL's extension. */
public class TrackToTempTest {

    static MusicTrack track(String title, Path source) {
        MusicTrack mt = new MusicTrack();
        mt.setTitle(title);
        Res r = new Res();
        r.setValue(source.toUri().toString());
        mt.getResources().add(r);
        return mt;
    }

    @Test
    void downloadStaysInTheFolder(@TempDir Path dir) throws Exception {
        App.toolkit();
        Path into = Files.createDirectory(dir.resolve("into"));
        Path flac = Files.writeString(dir.resolve("source.flac"), "sound");
        assertTrue(TrackToTemp.download(track("Song", flac), into.toString()));
        assertEquals("sound", Files.readString(into.resolve("Song.flac")));

        Path longName = Files.writeString(dir.resolve("source.unknownext"), "x");
        assertTrue(TrackToTemp.download(track("Other", longName), into.toString()));
        assertTrue(Files.exists(into.resolve("Other.mp3")));

        assertFalse(TrackToTemp.download(track("../Escaped", flac), into.toString()));
        assertFalse(Files.exists(dir.resolve("Escaped.flac")));
    }
}
