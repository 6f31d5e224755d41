/*
 * A Browse action that looks through the containers of one result for the first one whose title
 * exactly equals the filter string given at construction. It keeps that container for
 * getMatchingItem. It also records its own status so a polling caller can tell when it is done. A
 * parsed result ends with status OK. A parse error or any failure sets NO_CONTENT.
 */
package net.sylenor.upnp.resolvetrack;

import java.util.Iterator;
import java.util.List;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;

public class ContainerBrowseCallBack extends Browse
{
    /**
     * Stays null until a matching container arrives; a null filter never matches because
     * equals(null) is false.
     */
    Container matchingItem = null;
   String filter = null;
    /**
     * Overwritten by updateStatus and failure; read by callers through getStatus.
     */
    Browse.Status status = null;
    public ContainerBrowseCallBack(Service service, String containerID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion... orderby)
    {
        super(service, containerID, browseFlag, filter, firstResult, maxResults, orderby);
        this.filter = filter;

    }
    public Container getMatchingItem()
    {
        return this.matchingItem;
    }
    @Override
    public void received(ActionInvocation actionInvocation, DIDLContent didl)
    {
       List<Container> containers =  didl.getContainers();
       Iterator<Container> it = containers.iterator();
       while(it.hasNext())
       {
           Container c = it.next();
           // Case-sensitive comparison, unlike getContainer in the other classes, so "music" does
           // not match "Music"; the first match wins.
           if(c.getTitle().equals(filter))
           {
               matchingItem = c; 
               break;
           }
           
       }
    
    }
    
    @Override
    public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult)
    {
        // Parses the DIDL itself and calls received before setting OK, so by the time a poller
        // sees OK, matchingItem is already filled.
        try
        {
            DIDLParser didlParser = new DIDLParser();
            DIDLContent didl = didlParser.parse(browseResult.getResult());
            received(actionInvocation, didl);
         
            updateStatus(Browse.Status.OK);
        }
        catch (Exception ex)
        {
            // The parse error is recorded on the invocation before failure runs, which sets
            // NO_CONTENT.
            actionInvocation.setFailure(
                new ActionException(
                    ErrorCode.ACTION_FAILED,
                    "Can't parse DIDL XML response: " + ex, ex
                )
            );
            failure(actionInvocation, null);
        }
        return false;
    }
    @Override
    public void updateStatus(Status status) {
        this.status = status;
    }
    public Status getStatus()
    {
        return status;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String string)
    {
        // A failure leaves the same status as an empty result, so pollers cannot tell the two
        // apart.
        status = Status.NO_CONTENT;
    
    }

}
