/*
 * Searches one media server for music tracks whose chosen field contains a text, and adds the
 * results to a playlist list view. call first runs findTracks on the task's thread. That method
 * finds the content-directory service, builds its control URL, browses the root object "0" for a
 * container titled Music, then sends paged Search requests under it until a page is empty or
 * fails. showTracks then queues each MusicTrack for the JavaFX application thread. The fields
 * tracks and changesMade are shared by call, findTracks and showTracks, so showTracks must run
 * after findTracks has filled tracks. Progress messages are posted through Platform.runLater.
 */
package net.sylenor.upnp.resolvetrack;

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

public class DirectAccessSearchTask extends Task<Boolean>
{
    private Device baseDevice;
    private  String field ;
    private String searchText;
    private ListView<PlayListView> listView;
    /**
     * Becomes true as soon as one MusicTrack is queued for the list; call and isChangesMade report
     * it.
     */
    private boolean changesMade = false;
    /**
     * Null until call stores the result of findTracks; findTracks itself never returns null.
     */
    private DIDLContent tracks = null;
    /**
     * Builds the search criteria as a fixed class condition joined with a contains clause on the
     * field. The field name is matched ignoring case, e.g. field "Artist" with text " Abba " gives
     * upnp:class = "object.item.audioItem.musicTrack" and upnp:artist contains "Abba". Any other
     * field yields an empty string, and that empty string is sent as the SearchCriteria.
     */
    protected String getXMLSearch()
    {
        String result ="upnp:class = \"object.item.audioItem.musicTrack\" and ";
        // Backslashes and double quotes in the search text are escaped for the quoted string.
        String text = searchText.trim().replace("\\", "\\\\").replace("\"", "\\\"");
        if(field.equalsIgnoreCase("title"))
        {
           return result + "dc:title contains \"" + text + "\"";
        }
        else if(field.equalsIgnoreCase("genre"))
        {
            return  result  + "upnp:genre contains \"" + text + "\"";
        }
        else if(field.equalsIgnoreCase("artist"))
        {
            return  result + "upnp:artist contains \"" + text + "\"";
        }
        else if(field.equalsIgnoreCase("album"))
        {
            return  result + "upnp:album contains \"" + text + "\"";
        }
        else
            return "";
    }

    // Escapes characters that are not allowed as text inside the SOAP body, and double quotes,
    // which a server may read as escaped quotes in the criteria only in the &quot; form.
    private static String escapeXml(String text)
    {
        // & is replaced first so the &amp; it produces is not escaped again by the later
        // replacements.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
  
    
    /**
     * Sends a ContentDirectory Search for the criteria under container objectID, starting at first
     * and asking for noNeeded results. Any exception, from HTTP or from parsing, is logged and
     * turned into null, which findTracks treats as the end of the results.
     */
    protected DIDLContent post(String url, String soapAction, String objectID, long first, long noNeeded)
    {
        try
        {
            // The criteria is XML-escaped because it becomes element text in the SOAP body, e.g. a
            // search for R&B is sent as R&amp;B.
            String searchCr = escapeXml(getXMLSearch());
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                    +"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                                    +"<s:Body>"
                                    +"<u:Search xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
                                    + "<ContainerID>"
                                    + escapeXml(objectID)
                                    + "</ContainerID>"
                                    + "<SearchCriteria>"
                                    + searchCr
                                    + "</SearchCriteria>" 
                                    + "<Filter>*</Filter>" 
                                    + "<StartingIndex>"
                                    + first
                                    + "</StartingIndex>"
                                    + "<RequestedCount>" 
                                    + noNeeded
                                    + "</RequestedCount>"
                                    + "<SortCriteria></SortCriteria>" 
                                    +"</u:Search>" 
                                    + "</s:Body>" 
                                    + "</s:Envelope>";
            final StringEntity stringEntity = new StringEntity(xmlString, "UTF-8");
            // The body is declared as XML in UTF-8, matching the encoding the entity was built
            // with.
            stringEntity.setContentType("text/xml; charset=\"utf-8\"");
            final HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(stringEntity);
            httpPost.addHeader("Accept", "text/xml");
            // The SOAPAction header value is sent inside double quotes.
            httpPost.addHeader("SOAPAction", "\"" + soapAction + "\"");
            final HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();

            String strResponse = null;

            if (entity != null)
            {
                strResponse = EntityUtils.toString(entity);

            }         
            // Each request uses its own new client, which is shut down once the body has been read
            // into a string.
            httpClient.getConnectionManager().shutdown();
            
            // A response without an entity reaches the parser as null.
            return HelperMethods.cleanAndParseDIDL(strResponse);
        }
        catch(Exception  x)
        {
            UPNPServiceManager.getInstance().logMessage("Direct Access ERROR:" + x.getMessage() + "\n" + x.toString());
            return null;
        }
    

    }
    
    /**
     * Same transport as post, but sends a Browse of direct children instead of a Search;
     * getMusicFolder uses it to find the container that post then searches.
     */
    protected DIDLContent standardPost(String url, String soapAction, String objectID, long first, long noNeeded)
    {

        try
        {
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" 
                    + "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" 
                    + "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">" 
                    + "<ObjectID>"
                    + escapeXml(objectID)
                    + "</ObjectID>" 
                    + "<BrowseFlag>BrowseDirectChildren</BrowseFlag>" 
                    + "<Filter>*</Filter>" 
                    + "<StartingIndex>"
                    + first
                    + "</StartingIndex>"
                    + "<RequestedCount>" 
                    + noNeeded
                    + "</RequestedCount>"
                    + "<SortCriteria></SortCriteria>" + "</u:Browse>" + "</s:Body>" + "</s:Envelope>";
            final StringEntity stringEntity = new StringEntity(xmlString, "UTF-8");
            stringEntity.setContentType("text/xml; charset=\"utf-8\"");
            final HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(stringEntity);
            httpPost.addHeader("Accept", "text/xml");
            httpPost.addHeader("SOAPAction", "\"" + soapAction + "\"");
            final HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();

            String strResponse = null;

            if (entity != null)
            {
                strResponse = EntityUtils.toString(entity);

            }         
            httpClient.getConnectionManager().shutdown();

            return HelperMethods.cleanAndParseDIDL(strResponse);
        }
        catch(Exception  x)
        {
            UPNPServiceManager.getInstance().logMessage("Direct Access ERROR:" + x.getMessage() + "\n" + x.toString());
            return null;
        }


    }
    public boolean isChangesMade()
    {
        return changesMade;
    }

    
    public DirectAccessSearchTask(Device device, String field,String searchText, ListView<PlayListView> listView)
    {
        this.baseDevice = device;
        this.listView =listView;
        this.field  = field;
        this.searchText = searchText;
    }

    /**
     * Returns the ID of the first root container titled Music, ignoring case, or null if the root
     * browse failed or has no such container. Only the first page of FETCH_RECORDS root entries is
     * checked.
     */
    protected String getMusicFolder(String url, String soapAction)
    {
        String result = null;
        DIDLContent topLevel = standardPost(url, soapAction, "0", 0, GeneralBrowseCallBack.FETCH_RECORDS);
        if (topLevel != null && topLevel.getContainers().size() > 0)
        {
            result = getContainer(topLevel.getContainers(), "Music");
    
        }
        return result;
    }

    
    /**
     * Linear scan with the first match winning, e.g. "MUSIC" matches a container titled "Music";
     * an empty list gives null.
     */
    protected String getContainer(List<Container> containers, String seeking)
    {
        String result = null;
        Iterator<Container> it = containers.iterator();
        while (it.hasNext())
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
     * Always returns a DIDLContent, which is empty when no content-directory service, no Music
     * folder or no results are found.
     */
    protected DIDLContent findTracks()
    {
        Platform.runLater(() -> {
            UPNPServiceManager.getInstance().logMessage(baseDevice.getDetails().getFriendlyName() + " search started...");
        });        
        DIDLContent result = new DIDLContent();
        RemoteService contentDirectoryService = null;
        Service[] services = baseDevice.getServices();
        for (Service service : services)
        {
            if (service instanceof RemoteService)
            {
                // The service type is compared ignoring case, and the first matching remote
                // service is used.
                if (service.getServiceType().getType().equalsIgnoreCase("contentdirectory"))
                {
                    contentDirectoryService = (RemoteService) service;
                    break;
                }
            }
        }
        if (contentDirectoryService != null)
        {
            // The device must have a remote identity for this cast to succeed.
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) baseDevice.getIdentity();
            String url = rdi.getDescriptorURL().getProtocol() + "://" + rdi.getDescriptorURL().getAuthority() + "/"
                    + contentDirectoryService.getControlURI().getPath().replaceFirst("^/", "");
            SoapActionType sat = new SoapActionType(contentDirectoryService.getServiceType(),
                    "Browse");
            String soap = sat.toString();
            String musicFolder = getMusicFolder(url, soap);
            // The soap value is reassigned only after getMusicFolder has used the Browse action;
            // the paging loop below needs the Search action instead.
            soap = new SoapActionType(contentDirectoryService.getServiceType(),
                 "Search").toString();
            if (musicFolder != null)
            {
                long start = 0;
                // No total count is checked; the loop runs until a page is null or empty. For
                // example, with a page size of 1000 and 1500 matches, the starts are 0, 1000 and
                // 1500, and the third request returns nothing.
                while (true)
                {
                    DIDLContent tracks = post(url, soap, musicFolder, start, GeneralBrowseCallBack.FETCH_RECORDS);
                    if (tracks == null || tracks.getItems() == null || tracks.getItems().isEmpty())
                    {
                        break;
                    }
                    result.getItems().addAll(tracks.getItems());
                    // The result size is read when the runnable runs on the JavaFX thread, so the
                    // logged total may already include later pages.
                    Platform.runLater(() -> {
                        UPNPServiceManager.getInstance().logMessage(baseDevice.getDetails().getFriendlyName() + " loaded: " + result.getItems().size() + " :" + tracks.getItems().size());
                    });              
                    // Same paging step as DirectAccess: the next start index follows the page just
                    // received.
                    start += tracks.getItems().size();
                }

            }
        }
        return result;
    }
     
    /**
     * Needs tracks to be set by findTracks first. Items that are not MusicTrack are skipped.
     * changesMade is set on the task thread at once, while each list addition happens later on the
     * JavaFX thread.
     */
    protected void showTracks()
    {
        Iterator<Item> it = tracks.getItems().iterator();
        while(it.hasNext())
        {
            Item item = it.next();

            if(item instanceof MusicTrack)
            {
                MusicTrack mt = (MusicTrack)item;
                
                changesMade = true;
                Platform.runLater(() -> {
                    listView.getItems().add(new PlayListView(mt, true));
                });              
                
            }
            
        }  
    }
    /**
     * Runs the search and then the display in that order. The returned flag only says whether any
     * track was queued for the list, not whether the additions have happened yet.
     */
    @Override
    protected Boolean call() throws Exception
    {
        tracks = findTracks();
        showTracks();
        Platform.runLater(() -> {
            UPNPServiceManager.getInstance().logMessage(baseDevice.getDetails().getFriendlyName() + " search finished.");
        });              
            
        
        succeeded();
        return changesMade;
    }

}
