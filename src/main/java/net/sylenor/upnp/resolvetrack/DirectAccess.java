package net.sylenor.upnp.resolvetrack;

import java.util.Iterator;
import java.util.List;

import net.sylenor.upnp.HelperMethods;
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

/**
 * Queries a media server's content directory with hand-built SOAP Browse requests
 * instead of going through the control point.
 */
public class DirectAccess{
	
	
	/**
	 * gets DIDL content from the supplied parameters
	 */
	public DIDLContent post(Device device, String objectID, long first, long noNeeded)
	{
		DIDLContent result = new DIDLContent();
		RemoteService contentDirectoryService = null;
		// Uses the first remote service whose type name is contentdirectory, ignoring case; with
		// none, an empty DIDLContent is returned.
		Service[] services = device.getServices();
		for (Service service : services)
		{
			if (service instanceof RemoteService)
			{
				if (service.getServiceType().getType().equalsIgnoreCase("contentdirectory"))
				{
					contentDirectoryService = (RemoteService) service;
					break;
				}
			}
		}
		if (contentDirectoryService != null)
		{
			RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) device.getIdentity();
			// The control URL takes only the scheme and authority from the descriptor URL, so any
			// path in the descriptor URL is dropped.
			String url = rdi.getDescriptorURL().getProtocol() + "://" + rdi.getDescriptorURL().getAuthority() + "/"
					+ contentDirectoryService.getControlURI().getPath().replaceFirst("^/", "");
			// The SOAP action names Browse, the action the body sends.
			SoapActionType sat = new SoapActionType(contentDirectoryService.getServiceType(),
					"Browse");
			String soap = sat.toString();
			result = post(url, soap, objectID, first, noNeeded);
		}
		return result;
	}
	

	/**
	 * Browses the direct children of the given object and parses the DIDL result.
	 * @return the parsed content, or null if the request or parsing failed
	 */
	public DIDLContent post(String url, String soapAction, String objectID, long first, long noNeeded)
	{
		try
		{
			// &, < and > in the object ID are escaped for XML.
			String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" 
					+ "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" 
					+ "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">" 
					+ "<ObjectID>"
					+ objectID.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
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
			// The body is sent with chunked transfer encoding rather than a Content-Length header.
			stringEntity.setChunked(true);
			final HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(stringEntity);
			httpPost.addHeader("Accept", "text/xml");
			httpPost.addHeader("SOAPAction", soapAction);
			final HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();

			String strResponse = null;

			if (entity != null)
			{
				strResponse = EntityUtils.toString(entity);

			}
			httpClient.getConnectionManager().shutdown();

			// A response without a Result element, or a null body, ends up in this catch.
			return HelperMethods.cleanAndParseDIDL(strResponse);
		}
		catch(Exception  x)
		{
			UPNPServiceManager.getInstance().logMessage("Direct Access ERROR:" + x.getMessage() + "\n" + x.toString());
			return null;
		}
	

	}
	
	/**
	 * Retrieves all tracks in the "All Tracks" folder under "Music" on the specified device,
	 * fetching them in pages.
	 */
	public DIDLContent getAllTracks(Device device)
	{
		DIDLContent result = new DIDLContent();
		RemoteService contentDirectoryService = null;
		Service[] services = device.getServices();
		for (Service service : services)
		{
			if (service instanceof RemoteService)
			{
				if (service.getServiceType().getType().equalsIgnoreCase("contentdirectory"))
				{
					contentDirectoryService = (RemoteService) service;
					break;
				}
			}
		}
		if (contentDirectoryService != null)
		{

			RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) device.getIdentity();
			String url = rdi.getDescriptorURL().getProtocol() + "://" + rdi.getDescriptorURL().getAuthority() + "/"
					+ contentDirectoryService.getControlURI().getPath().replaceFirst("^/", "");
			SoapActionType sat = new SoapActionType(contentDirectoryService.getServiceType(),
					"Browse");
			String soap = sat.toString();
			String allTracksFolder = getAllTracksFolder(url, soap);
			if (allTracksFolder != null)
			{
				long start = 0;
				while (true)
				{
					// Pages of up to 999 are requested until a page is empty or fails, so a failed
					// page ends the loop and keeps the partial result.
					DIDLContent tracks = post(url, soap, allTracksFolder, start, GeneralBrowseCallBack.FETCH_RECORDS);
					if (tracks == null || tracks.getItems() == null || tracks.getItems().isEmpty())
					{
						break;
					}
					result.getItems().addAll(tracks.getItems());
					UPNPServiceManager.getInstance().logMessage("Loaded...:" + result.getItems().size() + " :" + tracks.getItems().size());

					// The next start follows the page, e.g. 0 then 999 after a full page of 999.
					start += tracks.getItems().size();
				}

			}
		}
		return result;
	}
	

	/**
	 * Finds the ID of the "All Tracks" container inside the top-level "Music" container.
	 * @return the container ID, or null if not found
	 */
	protected String getAllTracksFolder(String url, String soapAction)
	{
		String result = null;
		// Object ID "0" is the root container of a ContentDirectory.
		DIDLContent topLevel = post(url, soapAction, "0", 0, GeneralBrowseCallBack.FETCH_RECORDS);
		if (topLevel != null && topLevel.getContainers().size() > 0)
		{
			String musicID = getContainer(topLevel.getContainers(), "Music");
			if (musicID != null)
			{
				DIDLContent nextLevel = post(url, soapAction, musicID, 0, GeneralBrowseCallBack.FETCH_RECORDS);
				if (nextLevel != null)
				{
					result = getContainer(nextLevel.getContainers(), "All Tracks");
				}
			}
		}
		return result;
	}
	

	/**
	 * gets the ID of the container whose title matches the name specified, ignoring case
	 * @return the container ID, or null if none matches
	 */
	protected String getContainer(List<Container> containers, String seeking)
	{
		String result = null;
		Iterator<Container> it = containers.iterator();
		while (it.hasNext())
		{
			Container c = it.next();
			// The first container whose title matches, ignoring case, wins; a null title throws
			// NullPointerException.
			if (c.getTitle().equalsIgnoreCase(seeking))
			{
				result = c.getId();
				break;
			}
		}
		return result;
	}

}
