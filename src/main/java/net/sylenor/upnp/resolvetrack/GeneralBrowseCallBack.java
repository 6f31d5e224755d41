/*
 * A cling Browse callback that fetches one page of up to FETCH_RECORDS children of a container,
 * starting at firstResult, and adds them under a JavaFX TreeItem. receivedRaw records the total
 * and page counts, parses the DIDL itself and hands it to received. received appends containers
 * and audio music tracks whose titles aren't already among the node's children. Getters expose the
 * counts, status and failure flag after the action finishes.
 */
package net.sylenor.upnp.resolvetrack;

import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import net.sylenor.upnp.DeviceTreeView;
import net.sylenor.upnp.HelperMethods;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;

public class GeneralBrowseCallBack extends Browse {
    /**
     * Page size for Browse requests here and in DirectAccessTask; it is static and not final, so
     * changing it changes both.
     */
    public static long FETCH_RECORDS = 999;
    private TreeItem<DeviceTreeView> treeItem;
    /**
     * Both counts stay -1 until receivedRaw runs.
     */
    private long totalRecords = -1;
    private long recordsThisResult = -1;
    private long firstResult = -1;
    private Service service;
    private String containerID;
    private Status status;
    private BrowseFlag flag;
    /**
     * Set only by the failure override, including when DIDL parsing fails.
     */
    private boolean failureFound = false;

    /**
     * @param treeItem TreeItem that will hold the results
     * @param firstResult This is the starting index for records to get, based on the last get records
     */
    public GeneralBrowseCallBack(Service service, String containerID, BrowseFlag flag, TreeItem<DeviceTreeView> treeItem, long firstResult) {

        // The filter "*" asks the server for every property of each child.
        super(service, containerID, flag,"*", firstResult, FETCH_RECORDS);
        this.treeItem = treeItem;
        this.firstResult =  firstResult;
        this.service = service;
        this.containerID = containerID;
    }

    public long getTotalRecords() {
        return totalRecords;
    }
    public long getRecordsThisResult() { return recordsThisResult; }
    public Status getStatus() { return status; }
    public boolean isFailure() {return failureFound;}


    /**
     * Deduplicates by title against the children the node already has, for containers and tracks
     * alike. A track named like an existing folder is skipped. Two new entries with the same title
     * in one page are both added, since newItems is not searched.
     */
    public void received(ActionInvocation ai, DIDLContent didlc) {
        ObservableList<TreeItem<DeviceTreeView>> newItems = FXCollections.observableArrayList();

        //Add only new stuff...because when you expand someone,
        // we will fetch from the device and we could get all existing records again...so check before adding
        List<Container> cont = didlc.getContainers();
        Iterator<Container> it = cont.iterator();

        while(it.hasNext())
        {
            Container c = it.next();
            boolean found = false;

            if(treeItem.getChildren().size() > 0) {
                Iterator<TreeItem<DeviceTreeView>> itChild = treeItem.getChildren().iterator();
                while (itChild.hasNext()) {
                    TreeItem<DeviceTreeView> ti = itChild.next();
                    if (ti.getValue().getValue().equals(c.getTitle())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                TreeItem<DeviceTreeView> dv = new TreeItem<>(new DeviceTreeView(c));
                newItems.add(dv);
            }
        }

        // Only music tracks that HelperMethods.isAudioTrack accepts become tree nodes; other items
        // are dropped.
        if (didlc.getItems() != null && didlc.getItems().size() > 0)
        {
            List<Item> litem = didlc.getItems();
            Iterator<Item> iti = litem.iterator();
            while (iti.hasNext())
            {
                Item item = iti.next();
                if (item instanceof MusicTrack && HelperMethods.isAudioTrack((MusicTrack) item))
                {
                    boolean found = false;

                    if(treeItem.getChildren().size() > 0) {
                        Iterator<TreeItem<DeviceTreeView>> itChild = treeItem.getChildren().iterator();
                        while (itChild.hasNext()) {
                            TreeItem<DeviceTreeView> ti = itChild.next();
                            if (ti.getValue().getValue().equals(item.getTitle())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        TreeItem<DeviceTreeView> dv = new TreeItem<>(new DeviceTreeView(item));
                        newItems.add(dv);
                    }

                }

            }
        }

        // New nodes are gathered first and added in one call, so the tree sees a single change.
        treeItem.getChildren().addAll(newItems);
    }

    /**
     * The counts are stored before parsing, so they are set even when parsing fails. Returning
     * false keeps the cling Browse superclass from parsing the result and calling received a
     * second time.
     */
    @Override
    public boolean receivedRaw(ActionInvocation actionInvocation, BrowseResult browseResult) {
        totalRecords = browseResult.getTotalMatchesLong();
        recordsThisResult = browseResult.getCountLong();
        try{
            DIDLParser didlParser = new DIDLParser();
            DIDLContent didl = didlParser.parse(browseResult.getResult());
            received(actionInvocation, didl);
            updateStatus(Status.OK);

        }catch (Exception ex){
            // A parse error is recorded on the invocation and routed to failure, which sets
            // failureFound; status is left unchanged.
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex, ex));
            failure(actionInvocation, null);
        }
        return false;
    }

    public void updateStatus(Status status) {this.status = status;}
    /**
     * Only raises the flag; the response and message are not kept.
     */
    @Override
    public void failure(ActionInvocation ai, UpnpResponse ur, String string) {
        failureFound = true;
    }
}
