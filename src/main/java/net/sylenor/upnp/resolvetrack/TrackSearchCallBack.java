/*
 * Searches a UPnP content directory for one audio track by item ID and hands the first match, with
 * the originating playlist view, to a result callback. receivedRaw parses the raw search result as
 * DIDL and passes it to received for matching. The outcome is recorded in a status field: OK after
 * a successful parse, NO_CONTENT after a failure. The matched track is also kept for later reads
 * through getMatchingItem.
 */
package net.sylenor.upnp.resolvetrack;

import java.util.Iterator;
import java.util.List;

import net.sylenor.handlers.FindTrackResultCallbackI;
import net.sylenor.upnp.HelperMethods;
import net.sylenor.upnp.PlayListView;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.contentdirectory.callback.Search;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SearchResult;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Search callback that finds the audio track with a given item ID and reports it to the result callback.
 */
public class TrackSearchCallBack extends Search {

    /**
     * Stays null until received finds a track whose ID equals itemID.
     */
    MusicTrack matchingItem = null;
    String itemID = null;
    /**
     * Null until the search either parses a result (OK) or fails (NO_CONTENT).
     */
    Status status = null;

    PlayListView src;
    FindTrackResultCallbackI update;

    public TrackSearchCallBack(Service service, String containerId, String searchCriteria, long offset, long maxResults, String itemID, PlayListView src, FindTrackResultCallbackI update, SortCriterion... orderBy) {
        // "*" asks the server for all properties.
        super(service, containerId, searchCriteria, "*", offset, maxResults, orderBy);
        this.itemID = itemID;
        this.src = src;
        this.update = update;
    }

    public MusicTrack getMatchingItem(){
        return matchingItem;
    }

    public void received(ActionInvocation ai, DIDLContent didlContent) {
        List<Item> cont = didlContent.getItems();
        Iterator<Item> it = cont.iterator();
        while(it.hasNext()){
            Object o = it.next();
            if(o instanceof MusicTrack){
                // Tracks that HelperMethods does not accept as audio are skipped even when their
                // ID matches.
                if(HelperMethods.isAudioTrack((MusicTrack) o)) {
                    MusicTrack mt = (MusicTrack) o;
                    // The comparison is exact and case-sensitive, and the break stops at the first
                    // match, so the callback fires at most once per result set. When nothing
                    // matches, update is not called at all.
                    if(mt.getId().equals(itemID)){
                        matchingItem = mt;
                        update.trackResultCallback(src, mt, true);
                        break;
                    }
                }
            }
        }
    }

    public boolean receivedRaw(ActionInvocation actionInvocation, SearchResult searchResult) {
        try {
            DIDLParser didlParser = new DIDLParser();
            DIDLContent didl = didlParser.parse(searchResult.getResult());
            received(actionInvocation, didl);
            // OK means only that the result parsed, not that a matching track was found;
            // getMatchingItem tells that.
            updateStatus(Status.OK);
        } catch (Exception ex) {
            actionInvocation.setFailure(
                    new ActionException(
                            ErrorCode.ACTION_FAILED,
                            "Can't parse DIDL XML response: " + ex, ex
                    )
            );
            // No UPnP response exists at this point, so the failure details travel on the
            // invocation set just above.
            failure(actionInvocation, null);
        }
        // Returning false keeps the base Search class from parsing the result and calling received
        // a second time.
        return false;
    }

    public void updateStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public void failure(ActionInvocation ai, UpnpResponse response, String defaultMsg) {
        // Drops the message and response; callers see only NO_CONTENT through getStatus.
        status = Status.NO_CONTENT;
    }
}
