package net.sylenor.playlist;

import java.io.File;

/**
 * A simple datastructure which tracks the filename we are working with for the
 * "document" (playlist), has a general state for the playlists status
 * (changed / not-changed / etc) as well as a saved state.
 * 
 * Basically used by the Save / Load functionality of this editor. There is a lot of
 * business logic which boils down to "should I save this playlist before I load
 * a new one that I just picked?" and "should I even bother writing this file / ask for the
 * filename I want to write to?" based on both a boolean and also on the state of the document.
 * 
 * 
 */
public class PlayListDocument {

    public static final int PLAYLIST_NEW =0; 
    public static final int PLAYLIST_CHANGED=1; 
    public static final int PLAYLIST_NOT_CHANGED=2; 
    public static final int PLAYLIST_NEW_AND_CHANGED=3; 

    /**
     * Until a file is chosen, saves go to newplaylist.m3u in the home directory.
     */
    private File playListFile=  new File(System.getProperty("user.home") + File.separator + "newplaylist.m3u");   
    private int state = PLAYLIST_NEW;
    private String lastSaveMessage = "";
    
    public File getFile() {
        return playListFile;
    }
    
    public void setFile( File newFile ) {
        this.playListFile = newFile;
    }
    
    public int getState() {
        return state;
    }
    
    public void setState( int newState ) {
        state = newState;
    }
    
    public String getLastSaveMessage() {
        return lastSaveMessage;
    }
    
    public void setLastSaveMessage( String newSaveMessage ) {
        lastSaveMessage = newSaveMessage;
    }
    
    /**
     * Call after each edit: NEW becomes NEW_AND_CHANGED and NOT_CHANGED becomes CHANGED, while the
     * other states stay as they are.
     */
    public void updateStatus() {
        if ( state == PLAYLIST_NEW ) {
            state = PLAYLIST_NEW_AND_CHANGED;
        }
        if ( state == PLAYLIST_NOT_CHANGED ) {
            state = PLAYLIST_CHANGED;
        }
    }
    
    public boolean isDocumentChanged() {
        // An untouched new playlist counts as unchanged, so there is no prompt to save it.
        if ( state != PLAYLIST_NOT_CHANGED && state != PLAYLIST_NEW ) {
            return true;
        }
        return false;
    }
    
}
