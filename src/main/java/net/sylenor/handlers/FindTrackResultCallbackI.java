package net.sylenor.handlers;

import net.sylenor.upnp.PlayListView;

import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Callback method which is used as an asynchronous-like response back from
 * the UPnP server. The UPnP library has a worker thread which runs OUR method
 * (which has to be short and sweet, no lengthy business logic). 
 * 
 */
public interface FindTrackResultCallbackI {

    /**
     * 
     * This method runs on a non UI thread, and thus we cannot manipulate
     * anything on the screen in this thread. Updates to the JavaFX components
     * must be delegated to the JavaFX GUI thread.
     * 
     * @param playList supplier of the callback
     * @param track the original track requested
     * @param found true if the search found a track in the playlist which matches the one requested.
     */
    public void trackResultCallback(PlayListView playList, MusicTrack track, boolean found);
}
