package net.sylenor.upnp;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Helper methods used in more than one place
 */
public class HelperMethods
{
    
     /**
      * Counts as audio only when the first resource's content format contains "audio", ignoring
      * case; no resource means false.
      */
     public static boolean isAudioTrack( MusicTrack track )
    {
        boolean result = false;
        if (track.getFirstResource() !=null )
        {
            ProtocolInfo prto = track.getFirstResource().getProtocolInfo();
            if ( prto.getContentFormat().toLowerCase().contains("audio") )
                result = true;
        }
        return result;
    }

    /**
     * Helper medhod to convert time to seconds
     *
     * @param duration
     * @return
     */
    public static long HMStoSeconds(String duration)
    {
        long result = 0;
        if (duration != null)
        {
            String[] ds = duration.split(":");
            long[] secs =
            {
                3600, 60, 1
            };
            int start = 0;
            // A two-part value is read as minutes:seconds, so "3:15" gives 195 and "1:02:03" gives
            // 3723. Padding is ignored and fractions are cut off: "0:00:02.500" gives 2.
            if (ds.length == 2)
            {
                start++;
            }
            for (String ts : ds)
            {
                long n = 0;
                try
                {
                    n = Long.parseLong(ts.trim().split("\\.")[0]);
                    result += (n * secs[start]);
                } catch (Exception e)
                {
                }
                start++;
                // Extra parts past three all count as seconds instead of overrunning the array.
                if (start == secs.length)
                {
                    start--;
                }
            }
        }

        return result;
    }

    /**
     * helper method to go from seconds to HMS
     *
     * @param seconds
     * @return
     */
    public static String SecondsToHMS(long seconds)
    {
        long hrs = seconds / 3600;
        seconds = seconds - (hrs * 3600);
        long min = seconds / 60;
        seconds = seconds - (min * 60);
        // Hours are padded to width 4 with spaces, so 3723 gives "   1:02:03".
        return String.format("%4d:%02d:%02d", hrs, min, seconds);
    }

    /**
     * Sometimes we are given the URI of what the IPADDRESS:PORT is, other times
     * its the raw IP:Port num. This function strips an http:// prefix and any
     * path, returning only the address and port.
     *
     * @param url - the input is a URI or IPADDRESS
     * @return - IPADDRESS:PORT
     */
    public static String getIPAddressAndPort(String url)
    {
        String localIP = url.toLowerCase().trim();

        //strip prefix of HTTP://
        if (localIP.startsWith("http://"))
        {
            localIP = localIP.substring(7);

        }
        //get url address from the prefix for device
        int colon = localIP.indexOf(":");
        String port = "";
        if (colon > 0)
        {
            port = localIP.substring(colon + 1);
            localIP = localIP.substring(0, colon);
            int slash = port.indexOf("/");
            if (slash > 0)
            {
                port = port.substring(0, slash);
            }
        }
        int slash = localIP.indexOf("/");
        if (slash > 0)
        {
            localIP = localIP.substring(0, slash);
        }
        if (!port.isEmpty())
        {
            localIP += ":" + port;
        }
        return localIP;

    }

    /**
     * Extracts the escaped DIDL from the Result element of the response,
     * unescapes it and parses it.
     *
     * @param strResponse
     * @return
     * @throws Exception
     */
    synchronized public static DIDLContent cleanAndParseDIDL(String strResponse) throws Exception
    {
        DIDLParser didl = new DIDLParser();

        // Only the first Result element is used; without a complete one an exception is thrown.
        int st = strResponse.indexOf("<Result>");
        int en = strResponse.indexOf("</Result>");
        if (st > -1 && en > st)
        {
            // 8 is the length of "<Result>". These escapes are undone, "&amp;" last so that text
            // escaped inside the DIDL stays escaped for its parser.
            String rawDidl = strResponse.substring(st + 8, en);
            rawDidl = rawDidl.replaceAll("&lt;", "<");
            rawDidl = rawDidl.replaceAll("&gt;", ">");
            rawDidl = rawDidl.replaceAll("&amp;apos;", "'");
            rawDidl = rawDidl.replaceAll("&quot;", "\"");
            rawDidl = rawDidl.replaceAll("&amp;", "&");
            return didl.parse(rawDidl);
        } else
        {
            throw new Exception("result not found" + st + "::" + en);
        }
    }

}
