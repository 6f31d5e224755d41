/*
 * Downloads a music track's first resource URL to local disk, either into a fresh temporary file
 * or into a given folder under the track's title. The temporary path is held in one static field
 * that getTempURI, getTempFile and removeTempFile read, so they refer to the most recent temporary
 * download. Both download methods are synchronized on the class, so they run one at a time. Each
 * reports failure by logging through UPNPServiceManager and returning false instead of throwing.
 */
package net.sylenor.upnp.resolvetrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.sylenor.upnp.UPNPServiceManager;

import org.fourthline.cling.support.model.item.MusicTrack;

public class TrackToTemp {

    /**
     * Replaced on each temporary download; the file it named before is not deleted here.
     */
    private static Path tempMP3 = null;

    public static synchronized boolean download(MusicTrack mt){
        boolean result = false;
        try{
            URL url = new URL(mt.getFirstResource().getValue());
            // The temp file is created before the stream opens, so a failed connection still
            // leaves an empty file at tempMP3.
            tempMP3 = Files.createTempFile("now-playing", ".mp3");
            try (InputStream stream = url.openStream()) {
                Files.copy(stream, tempMP3, StandardCopyOption.REPLACE_EXISTING);
                result = true;
            }
        }catch(Exception ex){
            UPNPServiceManager.getInstance().logMessage("Error Getting File to Play:"+mt.getFirstResource().getValue()+"::"+ex);
        }
        return result;
    }

    public static synchronized boolean download(MusicTrack mt, String downloadDir){
        boolean result = false;
        try{
            URL url = new URL(mt.getFirstResource().getValue());
            String fileExt = "mp3";
            // Example: for a URL ending in /song.flac, the last dot is five characters from the
            // end, so the check below passes and the extension becomes flac; a dot further back,
            // as in /song.flac?id=7, keeps the mp3 default.
            int searchPos = mt.getFirstResource().getValue().lastIndexOf(".");
            // only take the extension when the last dot is within the final few characters
            if(searchPos >= mt.getFirstResource().getValue().length() - 5){
                fileExt = mt.getFirstResource().getValue().substring(searchPos+1);
            }
            // The title is used unaltered as the file name, so it may contain path separators; the
            // check below refuses names that leave downloadDir.
            String fileName = mt.getTitle() + "." + fileExt;
            // Backslashes become forward slashes so Windows-style folder strings are split into
            // path parts on any platform.
            Path base = Paths.get(downloadDir.replace('\\','/'));
            Path p = base.resolve(fileName);
            Path baseAbs = base.toAbsolutePath().normalize();
            Path target = p.toAbsolutePath().normalize();
            // Both sides are absolute and normalized, so a title like ../x resolves above the
            // folder and is refused, as is a name that resolves to the folder itself.
            if(!target.startsWith(baseAbs) || target.equals(baseAbs)){
                throw new IOException("File name resolves outside download folder: " + fileName);
            }
            try (InputStream stream = url.openStream()) {
                // Writes to p, which the check has shown resolves inside the folder; an existing
                // file with the same name is overwritten.
                Files.copy(stream, p, StandardCopyOption.REPLACE_EXISTING);
                result = true;
            }
        }catch(Exception ex){
            UPNPServiceManager.getInstance().logMessage("Error Getting File to Play:"+mt.getFirstResource().getValue()+"::"+ex);
        }
        return result;
    }

    public static URI getTempURI(){
        return tempMP3.toUri();
    }

    public static File getTempFile(){
        return tempMP3.toFile();
    }

    public static void removeTempFile(){
        if(tempMP3 != null){
            // The delete result is not checked, and tempMP3 keeps naming the path afterward.
            tempMP3.toFile().delete();
        }
    }
}
