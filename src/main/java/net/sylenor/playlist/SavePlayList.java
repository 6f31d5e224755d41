package net.sylenor.playlist;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javafx.scene.control.ListView;

import net.sylenor.upnp.HelperMethods;
import net.sylenor.upnp.PlayListView;
import net.sylenor.upnp.UPNPServiceManager;

/**
 * 
 * Writes out the m3u file to a path (provided to us already)
 * 
 */
public class SavePlayList {
    
    /**
     * 
     * Writes the tracks of the list view to the playlist's file.
     * 
     * @param playList the state of the document we are writing out
     * @param listView the list of tracks (to write out) is found in the ListView
     * @return true - if the file was written out, false - if something bad happened
     */
    public boolean SaveFile(PlayListDocument playList, ListView<PlayListView> listView) {
        boolean result = false;
        // The writer overwrites any existing file with the default encoding.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(playList.getFile().getCanonicalPath()))) {
                        writer.write("#EXTM3U\n\n");
                        Iterator<PlayListView> it = listView.getItems().iterator();
                        while ( it.hasNext() ) {
                            PlayListView plv = it.next();
                            // Duration is written as whole seconds, matching what LoadPlayList
                            // parses.
                            long time = HelperMethods.HMStoSeconds(plv.getMusicTrack().getFirstResource().getDuration());
                            // Writes "Album - Title" so that LoadPlayList splits it back at the
                            // dash; a dash inside the album moves text into the title.
                            writer.write("#EXTINF:" + time + "," + 
                                    plv.getMusicTrack().getAlbum() +  " - " + 
                                    plv.getTitle() + "\n" +
                                    plv.getMusicTrack().getFirstResource().getValue() + "\n");
                        }
                        result = true;
                         // The state is reset only after every track has been written.
                         playList.setState(PlayListDocument.PLAYLIST_NOT_CHANGED);
                         playList.setLastSaveMessage(""); 
        } catch (Exception x) {
            UPNPServiceManager.getInstance().logException(x);
            // keep the error text for display
            playList.setLastSaveMessage(x.toString());
        }
        return result;
    }

}
