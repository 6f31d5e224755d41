package net.sylenor.upnp;

import java.util.Collection;
import java.util.Iterator;

import net.sylenor.handlers.FindTrackResultCallbackI;
import net.sylenor.upnp.resolvetrack.ContainerBrowseCallBack;
import net.sylenor.upnp.resolvetrack.TrackSearchCallBack;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;

/**
 * Tries to find the actual MusicTrack objects that match the PlayListView
 * objects, by searching the ContentDirectory service of the device whose
 * presentation URI matches the track's URI.
 */
public class FindTrackInformation
{

    public FindTrackInformation()
    {

    }

    /**
     * searches for the track by title in the ContentDirectory service of the
     * device that serves the track's URI. The result is passed to the
     * resultListener.
     *
     * @param src
     * @param resultListener
     */
    public void getTrackFromURIAndTitle(final PlayListView src, final FindTrackResultCallbackI resultListener)
    {
        String uri = src.getMusicTrack().getFirstResource().getValue();
        String title = src.getTitle();
        //need to get device to know which directory - find the colon before the port and the slash after it
        int colon = uri.indexOf(":", 5);
        int slash = uri.indexOf("/", colon);
        //ignore uris that are not in the standard form
        if (colon >= 0 && slash >= 0)
        {
            //device uri is through www, so we can find available device that matches the uri and get service
            String shortURI = uri.substring(0, slash + 1).toLowerCase();
            Service service = findDeviceContentDirectory(shortURI);
            if (service != null)
            {
                //helper method to actually search for the track using title
                String refID = getRefID(uri);
                browseForTrack(service, "0", refID, title, resultListener, src );
            } else
            {
                UPNPServiceManager.getInstance().logMessage("Cannot find Service for " + uri);
            }
        }
    }

    /**
     * This should find the devices by getting the registry and using it to find
     * the Service based on the URI passed in.<br>
     * The presentationURI is used for matching, even tho' it might be null.
     *
     * @param uri
     * @return
     */
    protected Service findDeviceContentDirectory(String uri)
    {
        Service result = null;
        Collection<Device> c = UPNPServiceManager.getInstance().getUpnpService().getControlPoint().getRegistry().getDevices();
        Iterator<Device> it = c.iterator();
        while (it.hasNext())
        {
            Device d = it.next();
            String base = "";
            try
            {
                // A device with no presentation URI throws here and is skipped, because base stays
                // "".
                base = d.getDetails().getPresentationURI().toString();
            } catch (Exception e)
            {
            }
            if (base != null && base.equalsIgnoreCase(uri))
            {
                Service[] sa = d.getServices();

                for (Service s : sa)
                {

                    if (s.getServiceType().toFriendlyString().endsWith("ContentDirectory:1"))
                    {
                        result = s;
                        break;
                    }
                }
                break;
            }
        }

        return result;
    }

    /**
     * use this to search for a Container
     *
     * @param service
     * @param containerID
     * @param lookingFor
     * @return
     */
    public Container browseForContainer(Service service, String containerID, String lookingFor)
    {
        Container result = null;
        // Browse the Content Directory Services
        ContainerBrowseCallBack complexBrowseAction
                = new ContainerBrowseCallBack(service, containerID, BrowseFlag.DIRECT_CHILDREN,
                        lookingFor, 0, 50L, new SortCriterion(true, "dc:title"));

        Thread th = new Thread((Runnable) UPNPServiceManager.getInstance().getUpnpService().getControlPoint().execute(complexBrowseAction));
        th.start();

        //wait for completion
        for (;;)
        {
            Browse.Status st = complexBrowseAction.getStatus();
            if (st != null && st.equals(Browse.Status.NO_CONTENT))
            {
                result = complexBrowseAction.getMatchingItem();
                break;
            }
            try
            {
                Thread.sleep(1);
            } catch (InterruptedException e)
            {
            }
        }
        return result;
    }

    /**
     *
     * @param service
     * @param containerID
     * @param trackSought
     * @param title
     * @param resultListener
     * @param src
     */
    public void browseForTrack(Service service, String containerID, String trackSought, String title, FindTrackResultCallbackI resultListener, PlayListView src)
    {
        //escape backslashes and quotes so the title stays inside the quoted search value
        String safeTitle = title == null ? null : title.replace("\\", "\\\\").replace("\"", "\\\"");
        // The escaped title sits inside double quotes in the ContentDirectory search criteria; a
        // null title gives the literal text null.
        String searchFor = "dc:title = " + "\"" + safeTitle + "\"";

        // Search the Content Directory Services
        ActionCallback searchAction
                = new TrackSearchCallBack(service, containerID, searchFor, 0, 50L, trackSought, src, resultListener, new SortCriterion(true, "dc:title"));

        // The result is delivered to resultListener through TrackSearchCallBack, not returned from
        // this method.
        Thread th = new Thread((Runnable) UPNPServiceManager.getInstance().getUpnpService().getControlPoint().execute(searchAction));
        th.start();
    }

    public String getRefID(String uri)
    {
        int lastSlash = uri.lastIndexOf("/");
        int ext = uri.indexOf(".", lastSlash);
        if (ext > -1)
        {
            // Skips the slash and one further character, then stops before the first dot;
            // "/MediaItems/22.mp3" gives "2".
            return uri.substring(lastSlash + 2, ext);
        } else
        {
            return uri.substring(lastSlash + 2);
        }
    }

}
