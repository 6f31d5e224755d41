package net.sylenor.playlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javafx.scene.control.ListView;

import net.sylenor.upnp.HelperMethods;
import net.sylenor.upnp.PlayListView;
import net.sylenor.upnp.UPNPServiceManager;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * 
 * Parses a .M3U file (with hardcoded "#EXTM3U" header), and pulls out track
 * names and album names, and track duration.
 * 
 * Parser is pretty global - it can process a file which has track names and album names
 * separated with spaces around the -  "BLAH   -   BLAH" incoming
 * and strip the spaces around the - when it processes it.
 * 
 * Note - a file written out by this editor can be read back in "as is".
 * 
 */
public class LoadPlayList {
    
    /**
     * 
     * Process the contents of a .M3U file to load a new "in memory" playlist.
     * 
     * Note this method does change the UI (directly).
     * In particular, the top song list in the player panel is repopulated.
     * 
     * @param playList state info on the .m3u playlist file (as well as the documents state as it relates to any changes made on screen)
     * @param toLoad .m3u file we will load
     * @param listView the list of tracks to populate when we load.
     * @return true if no errors encountered.
     */
    public boolean loadFile(PlayListDocument playList, File toLoad, ListView<PlayListView> listView ) {
        boolean result = false;
        boolean foundHeader = false;
        boolean needFile = false;
        ArrayList<PlayListView> loadedTracks = new ArrayList<>();
        String inputLine;
        try (BufferedReader br = new BufferedReader(new FileReader(toLoad)) ) {
            String track = "";
            String album = "";
            String duration = "0";
            while ((inputLine = br.readLine()) != null) {
                inputLine = inputLine.trim();
                // Blank lines are skipped anywhere, even before the header.
                if ( inputLine.length() == 0 ) { continue; }
                
                // first line of .m3u file must be #EXTM3u.. hardcoded here
                if ( ! foundHeader ) {
                    inputLine = inputLine.toUpperCase();
                    // Lines before the header are ignored rather than rejected; a file with no
                    // header fails after the loop.
                    if ( inputLine.startsWith("#EXTM3U")) {
                        foundHeader = true;
                    }
                    continue;
                }
                
                // The states alternate: an #EXTINF line sets needFile, and the next line that is
                // not a comment becomes that track's path.
                if ( ! needFile ) { // parse the #EXTINF line.. "#EXTINF:423,Album - Track"
                                    // TODO: break this monstrosity into a separate method 
                                    //       we are coming up with a MusicTrack here, so use MusicTrack getters/setters
                    String check = inputLine.toUpperCase();
                    if ( check.startsWith("#EXTINF:")) {
                        needFile = true;
                        int duStart = inputLine.indexOf(":");
                        int duEnd = inputLine.indexOf(",");
                        // Only the first dash after the comma splits album from title, so
                        // "#EXTINF:423,A - B-C" gives album "A" and title "B-C".
                        int dash = inputLine.indexOf("-", duEnd );
                        if ( duEnd > duStart) {
                            // The duration is in whole seconds; a negative or non-numeric value
                            // becomes 0 so parseLong below cannot fail.
                            duration = inputLine.substring(duStart+1, duEnd).trim();
                            // validate that it is a number, set to zero if fails
                            try {
                                long d = Long.parseLong(duration);
                                    if ( d < 0 ) {
                                    duration="0";
                                }
                            } catch (Exception xx) {
                                duration="0";
                            }
                        }
                        // Without a dash after the comma, the album stays empty and all text after
                        // the comma becomes the title.
                        if ( duEnd > -1 && dash > duEnd ) {
                            album = inputLine.substring(duEnd + 1, dash).trim();
                        }
                        if ( dash > -1) {
                            track = inputLine.substring(dash + 1).trim();
                        } else if ( duEnd > -1 ) {
                            track = inputLine.substring(duEnd + 1).trim();
                        } else {
                            track = inputLine.substring(duStart + 1).trim();
                        }
                    }
                    
                // we were able to parse the #EXTINF line, now pull out the filename
                // and ignore all the other #xyz:etc lines that are allowed and that are
                // not currently supported in this editor.
                }  else { 
                    // Any line starting with '#' is skipped while a path is awaited, so the extra
                    // directives between #EXTINF and the path are ignored.
                    if ( ! inputLine.startsWith("#") || inputLine.charAt(0) < 32 ) {
                        MusicTrack mt = new MusicTrack();
                        mt.setAlbum(album);
                        mt.setTitle(track);
                        Res r = new Res();
                        r.setValue(inputLine.trim());
                        // Stored as H:M:S, the form SavePlayList reads back.
                        r.setDuration(HelperMethods.SecondsToHMS(Long.parseLong(duration)));
                        mt.getResources().add(r);
                        loadedTracks.add(new PlayListView(mt, false) );
                        track = "";
                        album = "";
                        duration = "0";
                        needFile = false;
                    }
                }  
             }
            result = true;
        } catch (IOException x) {
           UPNPServiceManager.getInstance().logException(x);
           playList.setLastSaveMessage(x.toString());
        }
        // A readable file without the header counts as a failure, and the list view is left
        // unchanged.
        if ( result && ! foundHeader ) {
            result = false;
            playList.setLastSaveMessage("#EXTM3U header not found - not a valid m3u file");
        }
        // The document and list change only on success, so a failed load keeps the current
        // playlist.
        if  ( result ) {
            playList.setFile(toLoad);
            playList.setState(PlayListDocument.PLAYLIST_NOT_CHANGED);
            listView.getItems().clear();
            listView.getItems().addAll(loadedTracks);
        }
        return result;
    }
    
}
