/*
 * Checks the static conversions in HelperMethods. These turn duration strings into seconds and
 * back, pull host and port out of URLs or bare addresses, and parse DIDL-Lite held escaped inside
 * a SOAP Browse response.
 */
package net.sylenor.upnp;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class HelperMethodsTest {

    @Test
    void durationsToSeconds() {
        // The fraction is dropped, not rounded: 2.500 gives 2.
        assertEquals(2, HelperMethods.HMStoSeconds("0:00:02.500"));
        // Two parts are read as minutes and seconds: 3 × 60 + 15 = 195.
        assertEquals(195, HelperMethods.HMStoSeconds("3:15"));
        assertEquals(3723, HelperMethods.HMStoSeconds("   1:02:03"));
        // A non-numeric part counts as zero, and a seconds part of 60 is simply added: 0 + 0 + 60
        // = 60.
        assertEquals(60, HelperMethods.HMStoSeconds("0:x:60"));
        // Null yields 0 instead of an exception.
        assertEquals(0, HelperMethods.HMStoSeconds(null));
    }

    @Test
    void secondsToHMS() {
        // The output is right-aligned with leading spaces and two-digit minutes and seconds, the
        // same form the playlist tests expect.
        assertEquals("   1:02:03", HelperMethods.SecondsToHMS(3723));
    }

    @Test
    void addressAndPortFromURLsAndAddresses() {
        // The host is lowercased, and the scheme and path are dropped while the port is kept.
        assertEquals("media.test:8200", HelperMethods.getIPAddressAndPort("http://Media.Test:8200/MediaItems/22.mp3"));
        // A bare host:port is accepted and its surrounding spaces are trimmed.
        assertEquals("media.test:49152", HelperMethods.getIPAddressAndPort(" media.test:49152 "));
        // Without a port, only the host comes back, with no trailing colon.
        assertEquals("media.test", HelperMethods.getIPAddressAndPort("http://media.test/content/1.mp3"));
    }

    @Test
    void didlFromTheEscapedResult() throws Exception {
        // The Result element holds the DIDL escaped once, and the title's apostrophes are escaped
        // twice (&amp;apos;). After parsing, the title must read with plain apostrophes.
        String response = "<s:Envelope><s:Body><u:BrowseResponse><Result>"
                + "&lt;DIDL-Lite xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;"
                + " xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot;&gt;"
                + "&lt;item id=&quot;7&quot; parentID=&quot;1&quot; restricted=&quot;1&quot;&gt;&lt;dc:title&gt;Rock &amp;apos;n&amp;apos; Roll&lt;/dc:title&gt;"
                + "&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;"
                + "&lt;res protocolInfo=&quot;http-get:*:audio/mpeg:*&quot; duration=&quot;0:00:20.000&quot;&gt;http://media.test/7.mp3&lt;/res&gt;"
                + "&lt;/item&gt;&lt;/DIDL-Lite&gt;</Result><NumberReturned>1</NumberReturned></u:BrowseResponse></s:Body></s:Envelope>";
        DIDLContent didl = HelperMethods.cleanAndParseDIDL(response);
        MusicTrack mt = (MusicTrack) didl.getItems().get(0);
        assertEquals("Rock 'n' Roll", mt.getTitle());
        assertEquals("http://media.test/7.mp3", mt.getFirstResource().getValue());
        assertTrue(HelperMethods.isAudioTrack(mt));

        // A response with no Result element throws, and its message is checked exactly.
        Exception x = assertThrows(Exception.class, () -> HelperMethods.cleanAndParseDIDL("<s:Fault>no</s:Fault>"));
        assertEquals("result not found-1::-1", x.getMessage());
    }
}
