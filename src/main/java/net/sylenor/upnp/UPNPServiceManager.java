/*
 * Lazily creates one Cling UpnpService whose registry reports to a DeviceDiscoveryListener, and
 * starts a search for all devices as soon as it is built. The first getInstance call therefore
 * begins network discovery. Other classes reach the registry through getUpnpService and send their
 * log text here. logMessage appends on the JavaFX thread, and only once setLogPanel has supplied a
 * TextArea; until then messages are dropped. setLogPanel also hands the DeviceManager to the
 * listener, which needs it before devices are added.
 */
package net.sylenor.upnp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextArea;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;

public class UPNPServiceManager
{

    //this manager create the Service coordinator
    private static UPNPServiceManager instance = null;

    /**
     * Built before the UpnpService and passed to its constructor, so it is registered in time to
     * see devices answering the first search.
     */
    private DeviceDiscoveryListener discoveryListener = null;

    // the service itself
    private UpnpService upnpService = null;

    /**
     * Read only on the FX thread inside logMessage; it stays null until setLogPanel is called.
     */
    private TextArea logPanel = null;

    private DeviceManager deviceManager = null;

    //private to create the upnpService
    private UPNPServiceManager()
    {
        discoveryListener = new DeviceDiscoveryListener();
        upnpService = new UpnpServiceImpl(discoveryListener);
        // STAllHeader asks every device and service type to answer. Responses arrive later, on
        // library threads, through the discovery listener.
        upnpService.getControlPoint().search(new STAllHeader());

    }

    public static UPNPServiceManager getInstance()
    {
        if (instance == null)
        {
            instance = new UPNPServiceManager();
        }
        return instance;
    }

    /**
     * will close the UPNP service completely
     */
    public void closeService()
    {
        upnpService.shutdown();
    }

    /**
     * get the actual discovery service itself
     *
     * @return
     */
    public UpnpService getUpnpService()
    {
        return this.upnpService;
    }

    public void setLogPanel(TextArea tx, DeviceManager dm)
    {
        // The panel and the manager are supplied together, so a caller that sets up logging also
        // enables device listing.
        logPanel = tx;
        discoveryListener.setDeviceManager(dm);
    }

    /**
     * log exception to ui
     *
     * @param x
     */
    public void logException(Exception x)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        x.printStackTrace(pw);
        // The message text comes first, followed by the full stack trace; for an exception without
        // a message the line starts with "null".
        logMessage(x.getMessage() + "\n" + sw.toString());
    }

    /**
     * log messages to the UI itself - uses Platform.runLater to update the UI
     *
     * @param message
     */
    public void logMessage(String message)
    {
        // The null check happens when the runnable runs, so a message queued before setLogPanel
        // still appears if the panel is set before the FX thread reaches it. Exceptions from
        // appendText are swallowed.
        Platform.runLater(() ->
        {
            try
            {

                if (logPanel != null)
                {
                    logPanel.appendText("\n" + message);
                }
            } catch (Exception e)
            {
            }
        }
        );
    }

    public Device getDeviceForIPAddress(String ipAddress)
    {
        Device result = null;
        Collection<Device> c = upnpService.getControlPoint().getRegistry().getDevices();
        Iterator<Device> it = c.iterator();
        while (it.hasNext())
        {
            Device d = it.next();
            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) d.getIdentity();
            if (rdi.getDescriptorURL().getAuthority().equals(ipAddress))
            {
                result = d;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a new list on each call, using the same getService(0) filter as
     * DeviceManager.addDeviceToList.
     */
    public ObservableList<DeviceTreeView> getDevices()
    {
        ObservableList<DeviceTreeView> result = FXCollections.observableArrayList();
        Collection<Device> c = upnpService.getControlPoint().getRegistry().getDevices();
        Iterator<Device> it = c.iterator();
        while (it.hasNext())
        {
            Device d = it.next();
            DeviceTreeView dv = new DeviceTreeView(d);
            /**
             * only add devices with relevant services:Connection Manager &
             * ContentDirectory
             */

            if (dv.getService(0) != null)
            {
                result.add(dv);
            }
        }
        return result;
    }

    /**
     * log the devices found to the console
     */
    public void logDevices()
    {
        Collection<Device> c = upnpService.getControlPoint().getRegistry().getDevices();
        Iterator<Device> it = c.iterator();
        StringBuilder sb = new StringBuilder("******Devices*************");
        while (it.hasNext())
        {
            Device d = it.next();
            // An exception while describing one device skips the rest of that device, but the loop
            // continues with the next one.
            try
            {
                sb.append("Device:" + d.getIdentity() + "\n" + d.getDetails().getFriendlyName() + "\n");
                Service[] sa = d.getServices();

                for (Service s : sa)
                {
                    if (s instanceof RemoteService)
                    {
                        RemoteService rs = (RemoteService) s;
                        // Reports only remote services, listing each one's namespace, type and
                        // control URI query in both decoded and raw form.
                        sb.append("Remote Service NameSpace: " + rs.getServiceId().getNamespace() + ">> Service Type:" + rs.getServiceType().getType() + rs.getControlURI().getQuery() + ">>" + rs.getControlURI().getRawQuery() + "\n");
                    }
                }
            } catch (Exception e)
            {

            }
        }
        sb.append("***********************");
        System.out.println(sb.toString());

    }

}
