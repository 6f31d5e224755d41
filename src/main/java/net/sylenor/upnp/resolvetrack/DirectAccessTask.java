/*
 * A JavaFX background task that browses a media server's ContentDirectory with hand-built SOAP
 * Browse requests over HTTP. It goes from the root container into "Music", then into its "All
 * Tracks" child, and pages through every item there. It then checks unverified playlist rows whose
 * first resource is hosted at ipAddress against that list. call must run getAllTracks, which fills
 * the tracks field, before fixBrokenTracks, which reads it. Row updates are posted to the FX
 * thread through Platform.runLater, and the Boolean result is changesMade.
 */
package net.sylenor.upnp.resolvetrack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ListView;

import net.sylenor.upnp.HelperMethods;
import net.sylenor.upnp.PlayListView;
import net.sylenor.upnp.UPNPServiceManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.SoapActionType;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

//Loads all tracks from the media server's "All Tracks" folder and re-resolves unverified playlist entries hosted on it.
public class DirectAccessTask extends Task<Boolean> {
    /**
     * The media server browsed by getAllTracks.
     */
    private Device baseDevice;
    /**
     * Compared with HelperMethods.getIPAddressAndPort of each row's first resource URL; only rows
     * whose value equals this one are checked.
     */
    private String ipAddress;
    private ListView<PlayListView> listView;
    /**
     * Becomes true in fixBrokenTracks when at least one alternative track is found for an
     * unverified row; call returns it.
     */
    private boolean changesMade = false;
    /**
     * Null until call assigns the result of getAllTracks; fixBrokenTracks iterates it, so it must
     * not run before that assignment.
     */
    private DIDLContent tracks = null;

    /**
     * Looks for the first RemoteService whose service type's type equals "contentdirectory",
     * ignoring case, and sends it a Browse for objectID. Gives an empty DIDLContent when the
     * device has no such service, and null when the HTTP overload fails.
     */
    protected DIDLContent post(Device device, String objectID, long first, long noNeeded)
    {
        DIDLContent result = new DIDLContent();
        //Get the ContentDirectory for the MediaServer
        RemoteService contentDirectoryService = null;
        Service[] sa =  device.getServices();
        for(Service s : sa)
        {
            if(s instanceof RemoteService)
            {
                if (s.getServiceType().getType().equalsIgnoreCase("contentdirectory"))
                {
                    contentDirectoryService = (RemoteService) s;
                    break;
                }
            }
        }
        if (contentDirectoryService != null)
        {
            // The device identity must be a RemoteDeviceIdentity, or this cast throws.
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) device.getIdentity();
            String url = rdi.getDescriptorURL().getProtocol() + "://" + rdi.getDescriptorURL().getAuthority() + "/" + contentDirectoryService.getControlURI().getPath().replaceFirst("^/", "");
            // The SOAPAction header names Browse, the action the body sends.
            SoapActionType sat = new SoapActionType(contentDirectoryService.getServiceType(), "Browse");
            String soap = sat.toString();
            result = post(url, soap, objectID,first,noNeeded);
        }
        return result;
    }

    public String getIPAddress()
    {
        return ipAddress;
    }
    public boolean isChangesMade()
    {
        return changesMade;
    }

    /**
     * Sends one BrowseDirectChildren request for children starting at index first, asking for at
     * most noNeeded of them with every property (filter "*"). Each call opens its own
     * DefaultHttpClient. Any exception is logged and gives null.
     */
    protected DIDLContent post(String url, String soapAction, String objectID, long first, long noNeeded) {
        try {
            // In ObjectID, '&' is escaped before '<' and '>' so the new entities aren't escaped
            // again, e.g. "A&B" becomes "A&amp;B"; a null objectID is written as the text "null".
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
                    +
                    "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    +
                    "<s:Body>"
                    +
                    "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                    +
                    "<ObjectID>" + (objectID == null ? null : objectID.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</ObjectID>"
                    +
                    "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                    +
                    "<Filter>*</Filter>"
                    +
                    "<StartingIndex>" + first + "</StartingIndex>"
                    +
                    "<RequestedCount>" + noNeeded + "</RequestedCount>"
                    +
                    "<SortCriteria></SortCriteria>"
                    +
                    "</u:Browse>"
                    +
                    "</s:Body>"
                    +
                    "</s:Envelope>";
            // The body is encoded as UTF-8 to agree with the encoding named in the XML declaration
            // and the content type.
            StringEntity stringEntity = new StringEntity(xmlString, "UTF-8");
            stringEntity.setContentType("text/xml; charset=\"utf-8\"");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(stringEntity);
            httpPost.addHeader("Accept", "text/xml");
            // The action is sent inside double quotes, as the SOAPAction header is written in UPnP
            // control requests.
            httpPost.addHeader("SOAPAction", "\"" + soapAction + "\"");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String strResponse = null;
            // With no entity the helper is handed null.
            if (entity != null) {
                strResponse = EntityUtils.toString(entity);
            }
            // Shut down only after EntityUtils has read the whole body, since the body stream
            // comes through this client's connections.
            httpClient.getConnectionManager().shutdown();
            // The Result payload comes back XML-escaped; the helper cuts it out and unescapes it
            // before DIDL parsing.
            return HelperMethods.cleanAndParseDIDL(strResponse);
        } catch (Exception x) {
            UPNPServiceManager.getInstance().logMessage("Direct Access ERROR:" + x.getMessage() + "\n" + x.toString());
        }

        return null;
    }

    public DirectAccessTask(Device device, String ipAddress, ListView<PlayListView> listView)
    {
        baseDevice = device;
        this.ipAddress = ipAddress;
        this.listView = listView;
    }

    /**
     * Makes two Browse calls, on the root "0" and then on the Music container, each for children 0
     * to FETCH_RECORDS-1. A "Music" or "All Tracks" container lying past the first 999 children is
     * therefore not found. Gives the All Tracks ID, or null if any call fails or either title is
     * missing.
     */
    protected String getAllTracksFolder(String url, String soapAction)
    {
        String result = null;
        DIDLContent topLevel = post(url,soapAction, "0",0,GeneralBrowseCallBack.FETCH_RECORDS);
        if (topLevel != null) {
            //Drill down to All Tracks
            //Start at top level
            if(topLevel.getContainers().size() > 0) {
                String musicID = getContainer(topLevel.getContainers(), "Music");
                //Next level(s)
                if (musicID != null) {
                    DIDLContent nextLevel = post(url, soapAction, musicID, 0, GeneralBrowseCallBack.FETCH_RECORDS);
                    if (nextLevel != null) {
                        result = getContainer(nextLevel.getContainers(),"All Tracks");
                    }
                }
            }
        }
        return result;
    }

        /**
         * Gives the ID of the first container whose title equals seeking, ignoring case, or null
         * when none does or the list is empty.
         */
        protected String getContainer(List<Container> containers, String seeking)
        {
            String result = null;
            Iterator<Container>  it = containers.iterator();
            while(it.hasNext())
            {
                Container c = it.next();
                if (c.getTitle().equalsIgnoreCase(seeking))
                {
                    result = c.getId();
                    break;
                }
            }
            return result;
        }

    /**
     * Gives an empty DIDLContent rather than null when there is no ContentDirectory service or no
     * All Tracks folder, so fixBrokenTracks can still iterate it. Pages are read until one comes
     * back null or with no items. Containers in a page are ignored, so a page of only containers
     * also ends the loop.
     */
    protected DIDLContent getAllTracks()
    {
        DIDLContent result = new DIDLContent();
        //Get the ContentDirectory for the MediaServer
        RemoteService contentDirectoryService = null;
        Service[] sa =  baseDevice.getServices();
        for(Service s : sa)
        {
            if(s instanceof RemoteService)
            {
                if (s.getServiceType().getType().equalsIgnoreCase("contentdirectory"))
                {
                    contentDirectoryService = (RemoteService) s;
                    break;
                }
            }
        }
        if (contentDirectoryService != null) {
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) baseDevice.getIdentity();
            String url = rdi.getDescriptorURL().getProtocol() + "://" + rdi.getDescriptorURL().getAuthority() + "/" + contentDirectoryService.getControlURI().getPath().replaceFirst("^/", "");
            SoapActionType sat = new SoapActionType(contentDirectoryService.getServiceType(), "Browse");
            String soap = sat.toString();
            String allTracksFolder = getAllTracksFolder(url, soap);
            if (allTracksFolder != null) {

                long start = 0;
                while (true) {
                    // The page size is FETCH_RECORDS, but a server may return fewer items per
                    // page.
                    DIDLContent tracks = post(url, soap, allTracksFolder, start,GeneralBrowseCallBack.FETCH_RECORDS);
                    if (tracks != null && tracks.getItems() != null && !tracks.getItems().isEmpty()) {
                        result.getItems().addAll(tracks.getItems());
                        // Logging goes to the FX thread. The lambda reads result's size when it
                        // runs, not when it is posted.
                        Platform.runLater(() -> {
                            UPNPServiceManager.getInstance().logMessage(baseDevice.getDetails().getFriendlyName() + " loaded: " + result.getItems().size() + " :" + tracks.getItems().size());
                        });

                        // The next start is the count actually received, e.g. pages of 999, 999
                        // and 402 items followed by an empty page give starts of 0, 999, 1998 and
                        // 2400.
                        start += tracks.getItems().size();
                    } else
                        break;
                }
            }
        }
        return result;
    }

    /**
     * For each unverified row on this server, every MusicTrack in tracks is scanned. One with the
     * same resource URL, title and album (trimmed, case-insensitive) marks the row verified and
     * ends the scan. Tracks at other URLs with the same title and album are kept as alternatives,
     * and the first of them replaces the row's track. A same-URL track whose title or album
     * differs is neither accepted nor kept.
     */
    protected void fixBrokenTracks()
    {
        Iterator<PlayListView> it = listView.getItems().iterator();

        while(it.hasNext())
        {
            PlayListView lv = it.next();
            if (!lv.isVerified())
            {
                String hostIP = HelperMethods.getIPAddressAndPort(lv.getMusicTrack().getFirstResource().getValue());
                if (ipAddress.equals(hostIP))
                {
                    Iterator<Item> itt = tracks.getItems().iterator();
                    boolean matchFound = false;
                    ArrayList<MusicTrack> altTrack = new ArrayList<>();
                    while(itt.hasNext())
                    {
                        Item item = itt.next();
                        if (!(item instanceof MusicTrack))
                            continue;
                        MusicTrack mt = (MusicTrack) item;
                        if (mt.getFirstResource().getValue().equals(lv.getMusicTrack().getFirstResource().getValue()))
                        {
                            if (mt.getTitle().trim().equalsIgnoreCase(lv.getMusicTrack().getTitle().trim()) && String.valueOf(mt.getAlbum()).trim().equalsIgnoreCase(lv.getMusicTrack().getAlbum().trim()))
                            {
                                matchFound = true;
                                // The index is found now and captured for the FX-thread lambda,
                                // which changes the row in place; the list itself is never added
                                // to or removed from here.
                                int idx = listView.getItems().indexOf(lv);
                                if (idx > -1)
                                    Platform.runLater(() -> listView.getItems().get(idx).setVerified(true));
                                break;
                            }
                        }
                        else
                        {
                            //Keep any track title and albums that match; a track without an album matches
                            //"null", as SavePlayList writes it
                            if (mt.getTitle().trim().equalsIgnoreCase(lv.getMusicTrack().getTitle().trim()) && String.valueOf(mt.getAlbum()).trim().equalsIgnoreCase(lv.getMusicTrack().getAlbum().trim()))
                                altTrack.add(mt);
                        }
                    }
                    //Log no match and alternate result
                    if (matchFound == false)
                    {
                        // Neither a verified match nor an alternative was found, so the row stays
                        // unverified and only a log line is written.
                        if (altTrack.isEmpty()) {
                            UPNPServiceManager.getInstance().logMessage("No match or alternative match found for track: " + lv.getTitle() + " Album: " + lv.getMusicTrack().getAlbum());
                        }
                        //Update with alternate
                        else
                        {
                            int idx = listView.getItems().indexOf(lv);
                            // Set before the index check, so it is true even when the row can no
                            // longer be found in the list.
                            changesMade = true;
                            if (idx > -1) {
                                Platform.runLater(() ->{
                                        listView.getItems().get(idx).setVerified(true);
                                        // The first alternative, in the order the server listed
                                        // its tracks, is used.
                                        listView.getItems().get(idx).setMusicTrack(altTrack.get(0));
                                        UPNPServiceManager.getInstance().logMessage("Alternative found for track: " + lv.getTitle() + " Album: " + lv.getMusicTrack().getAlbum());
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The order is fixed: tracks must be loaded before broken entries are resolved. The return
     * value tells the caller whether any row got an alternative track.
     */
    @Override
    protected Boolean call() throws Exception {
        tracks = getAllTracks();
        fixBrokenTracks();
        succeeded();
        return changesMade;
    }
}
