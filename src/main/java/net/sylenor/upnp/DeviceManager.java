/*
 * Holds the single TreeView that lists discovered media servers under a "Servers" root node, and
 * appends remote devices to it. setDeviceMasterListView must run once with a view before
 * addDeviceToList or resetDeviceMasterListView, since both work on the stored view. getInstance
 * creates the instance lazily and without locking.
 */
package net.sylenor.upnp;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.fourthline.cling.model.meta.RemoteDevice;

public class DeviceManager
{

    private static DeviceManager instance = null;

    private TreeView<DeviceTreeView> deviceListView = null;

    private DeviceManager()
    {

    }

    public static DeviceManager getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void resetDeviceMasterListView()
    {
        setDeviceMasterListView(deviceListView, true);
    }

    public void setDeviceMasterListView( TreeView<DeviceTreeView> view )
    {
        setDeviceMasterListView(view, false);
    }
    
    /**
     * The view is stored only on the first call, and later calls with reset false do nothing. A
     * reset keeps the stored view and replaces its root with a fresh "Servers" node, which drops
     * every device node.
     */
    public void setDeviceMasterListView(TreeView<DeviceTreeView> view, boolean reset)
    {
        if (deviceListView == null || reset)
        {
            if (!reset)
                deviceListView = view;
            else
                deviceListView.setRoot(null);
            DeviceRootItem dv = new DeviceRootItem("Servers");
            TreeItem<DeviceTreeView> root = new TreeItem<>(new DeviceTreeView(dv));
            deviceListView.setRoot(root);
        }
    }

    /**
     * getService(0) is non-null only when the device exposes a ConnectionManager or
     * ContentDirectory service, so other devices are skipped. This mutates the live tree and so
     * belongs on the FX thread; the discovery listener queues it there with Platform.runLater.
     */
    public synchronized void addDeviceToList(RemoteDevice device)
    {
        TreeItem<DeviceTreeView> dv = new TreeItem<>(new DeviceTreeView(device));
        /**
         * only add devices with relevant services:Connection Manager &
         * ContentDirectory
         */
        if (dv.getValue().getService(0) != null)
        {
            deviceListView.getRoot().getChildren().add(dv);
        }

    }

    public boolean findAndAddDevice(DeviceTreeView device)
    {
        boolean result = false;

        return result;
    }

}
