package net.sylenor.handlers;

import javafx.scene.control.TreeItem;

import net.sylenor.upnp.BrowseContent;
import net.sylenor.upnp.DeviceTreeView;
import net.sylenor.upnp.UPNPServiceManager;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.container.Container;

/**
 * Handles a selection in the device tree view and browses the selected
 * device or container.
 * 
 * When we "look" with the Cling library, it (Cling) runs in a completely different thread
 * and you tell it a callback to come back to your instance in order to place the result
 * onto the *UI* as it is found.
 * 
 */
public class HandleTreeSelection {
    
    /**
     * 
     * provides single threaded access to the UPnP server(s).
     * 
     * @param device the item (in the tree view) that generated the JavaFX event
     * @param currentItem the JavaFX TreeItem that we are currently in.
     */
	public static synchronized void handleSelection(DeviceTreeView device, TreeItem<DeviceTreeView> currentItem ) {
		// A device browses from its content directory service, and a device without one is
		// ignored.
		if ( device.getBackingData() instanceof Device) {
                    BrowseContent bc = new BrowseContent();
                    Service s = device.getContentDirectoryService();
                    if ( s != null ) {
                        try {
                             bc.takeALook(s, device, currentItem);
                        } catch (Exception x) {
                             UPNPServiceManager.getInstance().logException(x);
                        }
                    }
		} else if ( device.getBackingData() instanceof Container && currentItem.getChildren().size() < 1 ) {
                    String containerID = device.getContainerID(); 
                    BrowseContent bc = new BrowseContent();
                    try {
                        // A null service makes the browse use the container ID instead of a device
                        // service.
                        bc.takeALook(null, containerID, device, currentItem );
                    } catch (Exception x) {
                        UPNPServiceManager.getInstance().logException(x);
                    }
		} 		
    }
  
}
