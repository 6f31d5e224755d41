/*
 * Starts an asynchronous browse of a ContentDirectory for one tree node. The caller gets control
 * back before any children arrive, because takeALook hands a BrowseManagerThread to a daemon
 * thread. The two-argument form browses the root container "0". For a Container node, the service
 * passed in is replaced by the ContentDirectory service of the nearest ancestor, which
 * findParentService finds by walking up the tree. displayActionsForService prints a service's
 * action names to standard output.
 */
package net.sylenor.upnp;

import javafx.scene.control.TreeItem;

import net.sylenor.upnp.resolvetrack.BrowseManagerThread;
import net.sylenor.upnp.resolvetrack.GeneralBrowseCallBack;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.container.Container;

public class BrowseContent
{

    public void takeALook(Service service, DeviceTreeView view, TreeItem<DeviceTreeView> treeItem ) throws Exception
    {
        takeALook(service, "0", view, treeItem );
    }

    public void takeALook( Service service, String containerID, DeviceTreeView view, TreeItem<DeviceTreeView> treeItem ) throws Exception
    {
        // Container nodes hold no services of their own, so here the service argument is discarded
        // and looked up among ancestors. For any other node the caller's service is used
        // unchanged.
        if (treeItem.getValue().getBackingData() instanceof Container)
        {
            service = findParentService(treeItem);
            if (service == null)
                throw new Exception("No parent service found:" + treeItem.getValue().getValue());
        }
        BrowseManagerThread bmt = new BrowseManagerThread(service, containerID, BrowseFlag.DIRECT_CHILDREN, treeItem, "*", 0, GeneralBrowseCallBack.FETCH_RECORDS );
        try
        {
            Thread th = new Thread(bmt);
            // Daemon, so a browse still waiting on the network does not keep the JVM alive at
            // exit.
            th.setDaemon(true);
            th.start();
            
        } catch(Exception x )
        {
            UPNPServiceManager.getInstance().logException(x);
        }

    }

    public void displayActionsForService(Service s )
    {
        StringBuilder sb = new StringBuilder("*****Actions for Service******");
        if (s.hasActions())
        {
            Action [] a = s.getActions();
            for (Action ac : a)
                sb.append("\r\n" + ac.getName() + ">>");
        } else
            sb.append("\r\n***** NO Actions ***********");

        sb.append("\r\n********************************************");
        System.out.println(sb.toString());
    }
    
   
    /**
     * The node itself is never checked. Each ancestor is tried from the parent upward, and the
     * first one whose DeviceTreeView holds a ContentDirectory service wins. Passing the root
     * without a match returns null, which takeALook turns into an exception.
     */
    protected Service findParentService(TreeItem<DeviceTreeView> treeItem )
    {
        Service result = null;
        //top level of container has parent
        if (treeItem.getParent() != null)
            result = treeItem.getParent().getValue().getContentDirectoryService();
        if (result == null && treeItem.getParent() != null)
            result = findParentService(treeItem.getParent());
        return result;
    }
}
