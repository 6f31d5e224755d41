/*
 * Pages through the direct children of one content-directory container, starting at firstResult,
 * and feeds each page to a GeneralBrowseCallBack bound to the tree item. Each page is executed
 * through the control point on a daemon thread. The calling thread polls that callback until it
 * reports NO_CONTENT or a failure. It then calls itself again with the next start index while that
 * index is below the total the callback reported, so the pages are fetched strictly one after
 * another.
 */
package net.sylenor.upnp.resolvetrack;

import javafx.scene.control.TreeItem;

import net.sylenor.upnp.DeviceTreeView;
import net.sylenor.upnp.UPNPServiceManager;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.SortCriterion;

public class BrowseManagerThread implements Runnable
{
    private TreeItem<DeviceTreeView> treeItem;
    private long totalRecords = -1L;
    private long recordsThisResult = -1;
    private long firstResult = -1;
    private Service service;
    private String containerID;
    public BrowseManagerThread(Service service, String containerID, BrowseFlag browseFlag, TreeItem<DeviceTreeView> treeItem, String filter, long firstResult, long maxResults, SortCriterion... orderby)
    {
        this.treeItem = treeItem;
        this.firstResult = firstResult;
        this.service = service;
        this.containerID = containerID;
    }
    
    @Override
    public void run()
    {
        startThreadAndWait(firstResult);
    }
    /**
     * Blocks the caller until this page and all later pages are done. Each further page adds one
     * level of recursion.
     */
    protected void startThreadAndWait(long startFrom)
    {
        GeneralBrowseCallBack complexBrowseAction = new GeneralBrowseCallBack(service, containerID, BrowseFlag.DIRECT_CHILDREN, treeItem, startFrom);
        Thread th = new Thread((Runnable)UPNPServiceManager.getInstance().getUpnpService().getControlPoint().execute(complexBrowseAction));
        th.setDaemon(true);
        th.start();
        while(true)
        {
            Browse.Status st = complexBrowseAction.getStatus();

            // && binds tighter than ||, so a failure ends the wait even while the status is still
            // null.
            if (st != null && st.equals(Browse.Status.NO_CONTENT) || complexBrowseAction.isFailure())
            {

                if(!complexBrowseAction.isFailure())
                {
                    long totalRecs = complexBrowseAction.getTotalRecords();
                    long thisPass =complexBrowseAction.getRecordsThisResult();
                    // The next start index follows the page just received, e.g. start 0 with 10
                    // records gives 10.
                    long goAgain = thisPass  + startFrom;
                    // Paging stops once the next start reaches the total, e.g. a total of 25,
                    // start 20 and 10 records gives 30, which is not below 25.
                    if(goAgain < totalRecs)
                    {
                        startThreadAndWait(goAgain); 
                    }
                }

                return;
            }
            try
            {
                // Polls every millisecond; an interrupt does not end the wait, and the loop keeps
                // polling.
                Thread.sleep(1L);
            } 
            catch (InterruptedException e)
            {

            }
        }
    
    }

}
