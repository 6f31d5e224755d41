/*
 * Wraps one object shown in the device tree (a Device, Container, DeviceRootItem or MusicTrack)
 * and supplies its label through toString. For a Device, the constructor keeps only services whose
 * type text contains "ConnectionManager" or "ContentDirectory", in the device's order. Other
 * backing types get no service list, so every service lookup on them returns null. DeviceManager
 * and UPNPServiceManager use getService(0) to decide which devices to list. BrowseContent uses
 * getContentDirectoryService to find the service for a container's browse.
 */
package net.sylenor.upnp;

import java.util.ArrayList;
import java.util.Iterator;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

public class DeviceTreeView
{

    public static final String SERVICE_TYPE_CONNECTION = "ConnectionManager";
    public static final String SERVICE_TYPE_CONTENT_DIRECTORY = "ContentDirectory";

    //Device, Container, DeviceRootItem or MusicTrack - based on the type of data
    private Object device = null;

    //hold the services of the device
    private ArrayList<Service> services = null;

    public DeviceTreeView(Object device)
    {
        this.device = device;
        if (device instanceof Device)
        {
            Device d = (Device) device;
            //hold the services
            Service[] rs = d.getServices();


            services = new ArrayList<>();

            for (int i = 0; i < rs.length; i++)
            {
                // The match is a substring test on the whole service type text, so the version
                // suffix does not matter: "urn:schemas-upnp-org:service:ContentDirectory:1" and
                // ":2" both pass.
                if (rs[i].getServiceType().toString().contains(SERVICE_TYPE_CONNECTION)
                        || rs[i].getServiceType().toString().contains(SERVICE_TYPE_CONTENT_DIRECTORY))
                {
                    services.add(rs[i]);
                }
            }
        }
    }

    //return the backing data for querying
    public Object getBackingData()
    {
        return this.device;
    }

    /**
     * The backing data can be a Device, Container, DeviceRootItem or MusicTrack.
     *
     * @return - populate the TreeItem with the name
     */
    public String getValue()
    {
        return toString();
    }

    /**
     * A negative or too-large index, or a node that is not a device, gives null rather than an
     * exception.
     */
    public Service getService(int index)
    {
        if (services != null && index > -1 && index < services.size())
        {
            return services.get(index);
        }
        return null;
    }

    /**
     * Returns the first kept service whose type text contains the argument. With
     * "ContentDirectory" that is the first such service in device order, or null if there is none.
     */
    public Service getService(String serviceType)
    {
        Service result = null;
        if (services != null)
        {
            for (Service s : services)
            {
                if (s.getServiceType().toString().contains(serviceType))
                {
                    result = s;
                    break;
                }
            }
        }
        return result;
    }

    public Service getContentDirectoryService()
    {
        return this.getService(SERVICE_TYPE_CONTENT_DIRECTORY);
    }

    /**
     * if this is a container then its id is used, otherwise the root id "0"
     *
     * @return
     */
    public String getContainerID()
    {
        String result = "0";
        if (device instanceof Container)
        {
            Container c = (Container) device;
            //display in console
            showContainerContent(c);
            result = c.getId();
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Each backing type has its own label source. Anything else, such as an Item that is not a
        // MusicTrack, is shown with an empty label.
        if (device instanceof Device)
        {
            Device d = (Device) device;
            return d.getDetails().getFriendlyName();
        } else if (device instanceof DeviceRootItem)
        {
            return device.toString();
        } else if (device instanceof Container)
        {
            Container c = (Container) device;
            return c.getTitle();
        } else if (device instanceof MusicTrack)
        {
            MusicTrack mt = (MusicTrack) device;
            return mt.getTitle();
        }
        return "";
    }

    /**
     * prints the child containers and items to the console
     *
     * @param c
     */
    protected void showContainerContent(Container c)
    {
        StringBuilder sb = new StringBuilder("Showing Container: " + c.getTitle() + "\r\n");
        Iterator<Container> it = c.getContainers().iterator();
        while (it.hasNext())
        {
            Container cx = it.next();
            sb.append("Child Container:" + cx.getTitle() + "::" + cx.getId() + " Children:" + cx.getChildCount() + "\r\n");
        }
        Iterator<Item> iti = c.getItems().iterator();
        while (iti.hasNext())
        {
            Item i = iti.next();
            sb.append("Child Item:" + i.getTitle() + "::" + i.getId() + "\r\n");
        }
        System.out.println("************************\r\n" + sb + "**********************");
    }
}
