package net.sylenor.upnp.resolvetrack;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.sylenor.upnp.UPNPServiceManager;

import org.apache.commons.io.IOUtils;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Reads the start of a track and decodes its ID3 header.
 */
public class GetTrack {

    //The track passes when at least two of album, title and artist match the ID3 header
    public boolean checkTrack(MusicTrack mt)
    {
        // If the header read fails, or the data does not start with ID3, the check fails.
        boolean result = false;
        String s = getTrackHeaderBytes(mt);
        if (s.equalsIgnoreCase("failed")) {
            return result;
        }
        char[] response = s.toCharArray();

        int good = 0;
        if (isID3(response)) {
            //Compare Album, Title and Artist
            HashMap<String, String> fields = decodeID3Header(response);
            String work = "";
            if (fields.containsKey("TALB")) {
                work = fields.get("TALB").trim();
                if (mt.getAlbum() != null && mt.getAlbum().trim().equalsIgnoreCase(work))
                        good++;
            }
            if (fields.containsKey("TIT2")) {
                work = fields.get("TIT2").trim();
                if (mt.getTitle().trim().equalsIgnoreCase(work))
                    good++;
            }
            // The artist counts only when the track lists artists. TPE1 is compared first, then
            // TPE2, and a match on any listed artist adds one point.
            if (mt.getArtists() != null && mt.getArtists().length > 0) {
                if (fields.containsKey("TPE1"))
                    work = fields.get("TPE1").trim();
                else if (fields.containsKey("TPE2"))
                    work = fields.get("TPE2").trim();
                else
                    work = "";
                PersonWithRole[] ppl = mt.getArtists();
                for(int count = 0; count < ppl.length; count++)
                {
                    if (ppl[count].getName().trim().equalsIgnoreCase(work)) {
                        good++;
                         break;
                    }
                }
            }
            if (good >= 2)
                result = true;
        }
        return result;
    }

    /**
     * Reads up to the first 9216 bytes of the first resource and returns them one char per byte
     * (ISO-8859-1), or "failed" when nothing could be read.
     */
    protected String getTrackHeaderBytes(MusicTrack mt)
    {
        String url = "";
        String result = "failed";
        int rd = 0;
        //Read a significant part of the track
        try {
            url = mt.getFirstResource().getValue();
            InputStream in = new URL(url).openStream();
            byte[] buff = new byte[9216];
            try
            {
                rd = IOUtils.read(in, buff);
            }
            finally
            {
                in.close();
            }

            if (rd == 0) {
                return result;
            }
            // The whole buffer is decoded, including unread zero bytes past rd. One char stands for
            // one byte, so offsets in the result match the file.
            result = new String(buff,"ISO-8859-1");
        }
        catch (Exception x)
        {
            UPNPServiceManager.getInstance().logMessage("Error getting track info: " + mt.getTitle() + "/" + url + " " + x.getMessage());
        }
        return result;
    }

    /**
     *  Sets MusicTrack with data from track.
     */
    public boolean getTrackHeader(MusicTrack mt)
    {
        boolean result = false;
        String s = getTrackHeaderBytes(mt);
        if (s.equalsIgnoreCase("failed")) {
            return result;
        }
        char[] response = s.toCharArray();
        result = decodeTrack(response, mt);
        return result;
    }

//todo: add other types of converters for mp3 streams other than ID3...
    protected boolean isID3(char[] header)
    {
        String type = new String(new char[] {header[0], header[1], header[2]});
        if (type.equalsIgnoreCase("ID3"))
            return true;
        return false;
    }

    /**
     * Album is always overwritten. Title is set only if it is empty. The artist is set only if
     * none exists, and TPE1 wins over TPE2 because it is applied first.
     */
    protected boolean decodeTrack(char[] header, MusicTrack mt) {
        boolean result = false;
        if (isID3(header)) {
            result = true;
            HashMap<String, String> fields = decodeID3Header(header);
            if (fields.containsKey("TALB"))
                mt.setAlbum(fields.get("TALB"));
            if (fields.containsKey("TIT2")) {
                if (mt.getTitle().isEmpty())
                    mt.setTitle(fields.get("TIT2"));
            }
            if (fields.containsKey("TPE1"))
                if (mt.getArtists() == null || mt.getArtists().length == 0)
                {
                    PersonWithRole pwr = new PersonWithRole(fields.get("TPE1"));
                    mt.setArtists(new PersonWithRole[]{pwr});
                }
            if (fields.containsKey("TPE2"))
                if (mt.getArtists() == null || mt.getArtists().length == 0)
                {
                    PersonWithRole pwr = new PersonWithRole(fields.get("TPE2"));
                    mt.setArtists(new PersonWithRole[]{pwr});
                }
        }
        return result;
    }

    //Return a Map of the ID3 frames found in the header, plus the header size and version
    //Frames start with a 4 char tag:
    //<ID3 header><ALBM><size, last byte used as record length><2 flag bytes><record>
    protected HashMap<String, String> decodeID3Header(char[] header)
    {
        HashMap<String,String> hm = new HashMap<>();
        if (header.length < 10)
            return hm;

        int version = header[3];
        // The header size uses only the two low bytes of the four-byte size field. Example: bytes
        // 0x01 0x05 give 261.
        int hdrSize = getByteValue(8, header)*256 + getByteValue(9, header);
        hm.put("HeaderSz",String.format("%d",hdrSize));
        hm.put("Version",String.format("%3d",version));

        int start = 10;
        // Each frame has a 10-byte header. The loop stops at the tag size or when fewer than 10
        // chars remain.
        while (start < (hdrSize + 10) && start + 10 <= header.length)
        {
            String fld = getSubArray(header, start, 4);     //frame tag
            // Only the last byte of the four-byte frame size is read, so frames of 256 or more
            // bytes get a wrong length.
            start += 4 + 3; //last byte of the frame size

            int sz = getByteValue(start, header);
            start += 3;     //skip size byte and flags

            String data = fld.startsWith("T") && sz > 0 && start + sz <= header.length ? decodeText(header, start, sz) : getSubArray(header, start, sz);     //frame data
            start += sz;

            // A repeated frame tag keeps the last value.
            hm.put(fld,data);
        }

        return hm;
    }

    //Decode a text frame by its encoding byte: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8
    protected String decodeText(char[] header, int start, int len)
    {
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = getByteValue(start, header);
        byte[] text = new byte[len - 1];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) header[start + 1 + i];
        char[] decoded = new String(text, encoding < encodings.length ? encodings[encoding] : StandardCharsets.ISO_8859_1).toCharArray();
        return getSubArray(decoded, 0, decoded.length);
    }

    //Get an array of chars and return as String, only printables
    protected String getSubArray(char[] header, int start, int len)
    {
        int end = Math.min(start + len, header.length);
        StringBuilder result = new StringBuilder();
        while (start < end) {
            if (header[start] >= 0x20)
                result.append(header[start]);
            start++;

        }
        return result.toString();
    }

    //Convert a byte to int and correct sign bit
    protected int getByteValue(int start, char[] header)
    {
        byte by = (byte) header[start];
        int result = by;
        if (by < 0)
            result += 256;
        return result;

    }

}
