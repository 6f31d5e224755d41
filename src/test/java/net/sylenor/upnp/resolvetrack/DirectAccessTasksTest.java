/*
 * Tests two direct-access tasks without a network. DirectAccessSearchTask.getXMLSearch turns a
 * field name and text into a search criterion. DirectAccessTask.fixBrokenTracks matches playlist
 * entries against a server listing placed into its private tracks field by reflection. The second
 * test creates and fills its ListView through App.fx and App.fxRun, and runs an empty App.fxRun
 * before asserting.
 */
package net.sylenor.upnp.resolvetrack;

import java.lang.reflect.Field;
import java.util.List;

import javafx.scene.control.ListView;

import net.sylenor.App;
import net.sylenor.upnp.PlayListView;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The search criteria sent for each field, and the repair's match-or-alternative rule. */
public class DirectAccessTasksTest {

    @Test
    void searchCriteriaForEachField() {
        // Every non-empty criterion starts with this music-track class filter.
        String music = "upnp:class = \"object.item.audioItem.musicTrack\" and ";
        // Field names match without regard to case, and the search text is trimmed. A field other
        // than title, album, artist or genre yields an empty string.
        String[][] cases = {
            {"Title", music + "dc:title contains \"Zebra\""},
            {"album", music + "upnp:album contains \"Zebra\""},
            {"ARTIST", music + "upnp:artist contains \"Zebra\""},
            {"Genre", music + "upnp:genre contains \"Zebra\""},
            {"Year", ""}};
        for (String[] c : cases) {
            // getXMLSearch needs only the field and the text, so the other arguments are null.
            assertEquals(c[1], new DirectAccessSearchTask(null, c[0], "  Zebra ", null).getXMLSearch());
        }
    }

    @Test
    void entriesAreVerifiedOrReplacedByTheSameTitleAndAlbum() throws Exception {
        App.toolkit();
        // Four entries: an exact match, an album and title differing only in case and spacing, a
        // title the server holds only without an album, and an exact match on another host.
        PlayListView same = new PlayListView(App.track("Morning Song", "First Album", "http://media.test:1/7.mp3"), false);
        PlayListView moved = new PlayListView(App.track(" evening song", "FIRST ALBUM ", "http://media.test:1/99.mp3"), false);
        PlayListView missing = new PlayListView(App.track("Gone", "First Album", "http://media.test:1/98.mp3"), false);
        PlayListView otherHost = new PlayListView(App.track("Morning Song", "First Album", "http://other.test:1/99.mp3"), false);
        ListView<PlayListView> list = App.fx(() -> new ListView<>());
        App.fxRun(() -> list.getItems().addAll(same, moved, missing, otherHost));

        DIDLContent server = new DIDLContent();
        MusicTrack evening = App.track("Evening Song", "First Album", "http://media.test:1/8.mp3");
        // The server list holds "Gone" with no album, Morning Song on another album, the exact
        // match, and Evening Song.
        server.getItems().addAll(List.of(App.track("Gone", null, "http://media.test:1/5.mp3"),
                App.track("Morning Song", "Other Album", "http://media.test:1/6.mp3"),
                App.track("Morning Song", "First Album", "http://media.test:1/7.mp3"), evening));
        DirectAccessTask task = new DirectAccessTask(null, "media.test:1", list);
        // The private field is set directly, so fixBrokenTracks works on this listing.
        Field tracks = DirectAccessTask.class.getDeclaredField("tracks");
        tracks.setAccessible(true);
        tracks.set(task, server);
        task.fixBrokenTracks();
        App.fxRun(() -> { });

        assertTrue(task.isChangesMade());
        assertTrue(same.isVerified());
        assertEquals("http://media.test:1/7.mp3", same.getMusicTrack().getFirstResource().getValue());
        assertTrue(moved.isVerified());
        // A match that is not exact replaces the entry's track with the server's own object and
        // marks it verified.
        assertSame(evening, moved.getMusicTrack());
        // A title found only under a different, null album is not a match.
        assertFalse(missing.isVerified());
        assertFalse(otherHost.isVerified());
        // The entry on other.test is not verified and keeps its URL.
        assertEquals("http://other.test:1/99.mp3", otherHost.getMusicTrack().getFirstResource().getValue());
    }
}
