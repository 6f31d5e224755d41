/*
 * Tests reading and writing M3U playlists through LoadPlayList and SavePlayList, and the states a
 * PlayListDocument passes through. Each test writes a file in its own temporary folder or builds
 * entries in a ListView of PlayListView. It then runs the loader or the saver. It compares either
 * the raw file text or a flattened string per entry that holds album, title, padded duration, URL
 * and the verified flag. The round-trip test saves, loads and saves again, so the written format
 * must come back unchanged. The last test drives the document's state changes after an edit.
 */
package net.sylenor.playlist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ListView;

import net.sylenor.App;
import net.sylenor.upnp.PlayListView;

import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The M3U parser's cases, the writer's format and the document's states. */
public class PlayListFilesTest {

    /**
     * JUnit supplies a fresh directory for each test, so the files written by different tests
     * never meet.
     */
    @TempDir
    Path dir;

    /**
     * Runs once for the class, before any test builds a ListView.
     */
    @BeforeAll
    static void toolkit() throws Exception {
        App.toolkit();
    }

    /**
     * The entry is built with verified set to true, and the duration string goes onto the first
     * resource as given. Loaded entries come back unverified, so a true flag here never leaks into
     * the loader's expected strings.
     */
    static PlayListView entry(String album, String title, String duration, String url) {
        MusicTrack mt = App.track(title, album, url);
        mt.getFirstResource().setDuration(duration);
        return new PlayListView(mt, true);
    }

    /**
     * Joins each entry as album|title|duration|url|verified, so one list comparison checks every
     * field and the order together.
     */
    static List<String> describe(ListView<PlayListView> list) {
        return list.getItems().stream().map(p -> p.getMusicTrack().getAlbum() + "|" + p.getTitle() + "|"
                + p.getMusicTrack().getFirstResource().getDuration() + "|" + p.getMusicTrack().getFirstResource().getValue()
                + "|" + p.isVerified()).toList();
    }

    @Test
    void parserReadsEachExtinfForm() throws Exception {
        Path m3u = dir.resolve("forms.m3u");
        // The file holds a blank line and a comment before a lowercase header, and one EXTINF
        // split at " - " whose title keeps its own unspaced hyphen. It also holds a title with no
        // album, followed by other # lines and a blank line before its URL, plus negative and
        // non-numeric seconds, and a URL with no EXTINF. 125 seconds becomes "   0:02:05", -5 and
        // "abc" both become zero, and the URL without EXTINF does not appear.
        Files.writeString(m3u, "\n# before the header\n#extm3u\n"
                + "#EXTINF:125,Album A - Title A-B\nhttp://media.test/a.mp3\n"
                + "#EXTINF:30,Title Only\n#EXTVLCOPT:network-caching=1000\n# a comment\n\nhttp://media.test/b.mp3\n"
                + "#EXTINF:-5,Alb - Negative\nhttp://media.test/c.mp3\n"
                + "#EXTINF:abc,Alb - Word\nhttp://media.test/d.mp3\n"
                + "http://media.test/no-extinf.mp3\n");
        PlayListDocument doc = new PlayListDocument();
        ListView<PlayListView> list = new ListView<>();
        assertTrue(new LoadPlayList().loadFile(doc, m3u.toFile(), list));
        assertEquals(List.of(
                "Album A|Title A-B|   0:02:05|http://media.test/a.mp3|false",
                "|Title Only|   0:00:30|http://media.test/b.mp3|false",
                "Alb|Negative|   0:00:00|http://media.test/c.mp3|false",
                "Alb|Word|   0:00:00|http://media.test/d.mp3|false"), describe(list));
        // Loading leaves the document unchanged and bound to the file it read.
        assertEquals(PlayListDocument.PLAYLIST_NOT_CHANGED, doc.getState());
        assertEquals(m3u.toFile(), doc.getFile());
    }

    @Test
    void savedFileReadsBackAsWritten() throws Exception {
        PlayListDocument doc = new PlayListDocument();
        doc.setFile(dir.resolve("round.m3u").toFile());
        // A new, changed document must end as not changed after a successful save.
        doc.setState(PlayListDocument.PLAYLIST_NEW_AND_CHANGED);
        ListView<PlayListView> list = new ListView<>();
        // The first duration has a fraction that the writer drops, giving 2. The second is 3600 +
        // 120 + 3 = 3723 seconds.
        list.getItems().addAll(entry("First Album", "Morning Song", "00:00:02.5", "http://media.test/1.mp3"),
                entry("Long", "Hour", "1:02:03", "http://media.test/2.mp3"));
        assertTrue(new SavePlayList().SaveFile(doc, list));
        // The expected text is a header, one blank line, then for each entry an EXTINF line with
        // whole seconds and "Album - Title", then the URL, with every line ending in \n.
        String written = "#EXTM3U\n\n#EXTINF:2,First Album - Morning Song\nhttp://media.test/1.mp3\n"
                + "#EXTINF:3723,Long - Hour\nhttp://media.test/2.mp3\n";
        assertEquals(written, Files.readString(doc.getFile().toPath()));
        assertEquals(PlayListDocument.PLAYLIST_NOT_CHANGED, doc.getState());

        ListView<PlayListView> loaded = new ListView<>();
        assertTrue(new LoadPlayList().loadFile(doc, doc.getFile(), loaded));
        // After reloading, the half second is gone and both durations are padded to the same
        // width.
        assertEquals(List.of("First Album|Morning Song|   0:00:02|http://media.test/1.mp3|false",
                "Long|Hour|   1:02:03|http://media.test/2.mp3|false"), describe(loaded));
        // the loaded durations, padded, save again to the same seconds
        assertTrue(new SavePlayList().SaveFile(doc, loaded));
        assertEquals(written, Files.readString(doc.getFile().toPath()));
    }

    @Test
    void failedSaveKeepsTheStateAndTellsWhy() throws Exception {
        PlayListDocument doc = new PlayListDocument();
        // The parent folders do not exist, so the write cannot succeed.
        doc.setFile(dir.resolve("missing/folder/x.m3u").toFile());
        doc.setState(PlayListDocument.PLAYLIST_CHANGED);
        ListView<PlayListView> list = new ListView<>();
        list.getItems().add(entry("A", "B", "0:00:01", "http://media.test/1.mp3"));
        assertFalse(new SavePlayList().SaveFile(doc, list));
        // The stored message names the exception type, and it is passed as the assertion message
        // so a failure shows it.
        assertTrue(doc.getLastSaveMessage().contains("NoSuchFileException"), doc.getLastSaveMessage());
        // A failed save leaves the state as it was before.
        assertEquals(PlayListDocument.PLAYLIST_CHANGED, doc.getState());
    }

    @Test
    void documentStatesAfterEdits() {
        // Each row pairs a state before an edit with the state updateStatus must produce. A new
        // document stays marked new, and a saved one becomes changed.
        int[][] afterEdit = {
            {PlayListDocument.PLAYLIST_NEW, PlayListDocument.PLAYLIST_NEW_AND_CHANGED},
            {PlayListDocument.PLAYLIST_NOT_CHANGED, PlayListDocument.PLAYLIST_CHANGED},
            {PlayListDocument.PLAYLIST_CHANGED, PlayListDocument.PLAYLIST_CHANGED},
            {PlayListDocument.PLAYLIST_NEW_AND_CHANGED, PlayListDocument.PLAYLIST_NEW_AND_CHANGED}};
        for (int[] pair : afterEdit) {
            PlayListDocument doc = new PlayListDocument();
            doc.setState(pair[0]);
            // Only the two changed states count as changed before the edit, and all four count as
            // changed after it.
            assertEquals(pair[0] == PlayListDocument.PLAYLIST_CHANGED || pair[0] == PlayListDocument.PLAYLIST_NEW_AND_CHANGED,
                    doc.isDocumentChanged());
            doc.updateStatus();
            assertEquals(pair[1], doc.getState());
            assertTrue(doc.isDocumentChanged());
        }
    }
}
