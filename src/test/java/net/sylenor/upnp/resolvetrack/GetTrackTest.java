/*
 * Tests ID3v2 reading in GetTrack on tags built byte by byte. frame and tag write a version-3
 * header and text frames. chars turns those bytes into one char per byte through ISO-8859-1, the
 * input decodeID3Header takes. getTrackHeader reads the same tag from a file URL into a
 * MusicTrack, and checkTrack compares a track with the header.
 */
package net.sylenor.upnp.resolvetrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.fourthline.cling.support.model.PersonWithRole;
import net.sylenor.App;

import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** ID3v2 headers decoded from bytes read one char per byte, as getTrackHeaderBytes gives them. */
public class GetTrackTest {

    /**
     * The layout is a four-byte ID, a four-byte size with only its last byte set, two flag bytes,
     * then the encoding byte. The size counts the encoding byte plus the text, so the text must
     * stay under 255 bytes.
     */
    static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) {
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
        out.writeBytes(text);
    }

    static byte[] tag() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Encoding 0 is ISO-8859-1, and 1 is UTF-16 with a byte-order mark plus a two-byte
        // terminator from the \0, which must not reach the result. Encoding 2 is UTF-16BE without
        // a mark, and 3 is UTF-8.
        frame(frames, "TALB", 0, "Caf\u00e9 Album".getBytes(StandardCharsets.ISO_8859_1));
        frame(frames, "TIT2", 1, "Sch\u00f6n\0".getBytes(StandardCharsets.UTF_16));
        frame(frames, "TPE1", 2, "Alpha \u0411and".getBytes(StandardCharsets.UTF_16BE));
        frame(frames, "TPE2", 3, "\u00c5ccompanist".getBytes(StandardCharsets.UTF_8));
        return tag(frames);
    }

    static byte[] tag(ByteArrayOutputStream frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // "ID3", version 3, revision 0, no flags, then a size whose last byte alone holds the
        // frames' total length. Forty zero bytes of padding follow the frames.
        tag.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        tag.writeBytes(frames.toByteArray());
        tag.writeBytes(new byte[40]);
        return tag.toByteArray();
    }

    /**
     * Each byte becomes the char of the same value, 0 to 255.
     */
    static char[] chars(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1).toCharArray();
    }

    @Test
    void textFramesDecodedByTheirEncodingByte() {
        // Each frame must be decoded by its own encoding byte, with the mark and terminator
        // removed.
        HashMap<String, String> fields = new GetTrack().decodeID3Header(chars(tag()));
        assertEquals("Caf\u00e9 Album", fields.get("TALB"));
        assertEquals("Sch\u00f6n", fields.get("TIT2"));
        assertEquals("Alpha \u0411and", fields.get("TPE1"));
        assertEquals("\u00c5ccompanist", fields.get("TPE2"));
    }

    @Test
    void aFrameOf128To255BytesKeepsTheFrameAfterIt() {
        // In UTF-16 the 73 characters take 2 + 146 bytes, and the encoding byte makes 149, inside
        // 128 to 255. TALB after it is found only if that size byte is taken as 149.
        String title = "A".repeat(73);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 1, title.getBytes(StandardCharsets.UTF_16)); // 149 bytes with the encoding
        frame(frames, "TALB", 0, "Fourth Album".getBytes(StandardCharsets.ISO_8859_1));
        HashMap<String, String> fields = new GetTrack().decodeID3Header(chars(tag(frames)));
        assertEquals(title, fields.get("TIT2"));
        assertEquals("Fourth Album", fields.get("TALB"));
    }

    /**
     * The resource is a file: URI, so GetTrack reads the local file, and an artist is set only
     * when one is given.
     */
    static MusicTrack track(String title, String album, String artist, Path file) {
        MusicTrack mt = App.track(title, album, file.toUri().toString());
        if (artist != null) {
            mt.setArtists(new PersonWithRole[] {new PersonWithRole(artist)});
        }
        return mt;
    }

    @Test
    void headerFillsTheTrackAsTheRulesSay(@TempDir Path dir) throws Exception {
        Path mp3 = Files.write(dir.resolve("t.mp3"), tag());
        // With an empty title and no artist, both come from the tag, and "Old Album" is replaced
        // by the tag's album.
        MusicTrack untitled = track("", "Old Album", null, mp3);
        assertTrue(new GetTrack().getTrackHeader(untitled));
        assertEquals("Sch\u00f6n", untitled.getTitle());
        assertEquals("Caf\u00e9 Album", untitled.getAlbum());
        assertEquals("Alpha \u0411and", untitled.getArtists()[0].getName());

        // A set title and artist are kept, and the empty album is filled from the tag.
        MusicTrack named = track("Kept Title", "", "Kept Artist", mp3);
        assertTrue(new GetTrack().getTrackHeader(named));
        assertEquals("Kept Title", named.getTitle());
        assertEquals("Caf\u00e9 Album", named.getAlbum());
        assertEquals("Kept Artist", named.getArtists()[0].getName());
        // Title and artist equal to the tag's are enough for checkTrack while the album is null.
        assertTrue(new GetTrack().checkTrack(track("Sch\u00f6n", null, "Alpha \u0411and", mp3)));

        // A file that does not begin with "ID3" makes getTrackHeader return false and leaves the
        // track as it was.
        Path notID3 = Files.writeString(dir.resolve("n.mp3"), "RIFF and more");
        MusicTrack other = track("T", "A", null, notID3);
        assertFalse(new GetTrack().getTrackHeader(other));
        assertEquals("A", other.getAlbum());
    }
}
