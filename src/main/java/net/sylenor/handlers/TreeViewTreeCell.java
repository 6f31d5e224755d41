/*
 * Shows each tree row as its DeviceTreeView's toString text beside this cell's single ImageView,
 * and blanks rows that are empty.
 */
package net.sylenor.handlers;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

import net.sylenor.upnp.DeviceTreeView;

/**
 * Used when populating the TreeView.
 * 
 * 
 */
public class TreeViewTreeCell<T> extends TreeCell<T> {	
    private final ImageView iconView = new ImageView();
	
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        final DeviceTreeView device = (DeviceTreeView) item;
        if (!empty && device != null) {
            setText(device.toString());
            setGraphic(iconView );
        } else {
            // Cells are reused while scrolling, so an empty row must drop the text and icon left
            // from its previous item.
            setText(null);
            setGraphic(null);
        }
    }
    
    /**
     * not currently used.
     * 
     */
    protected void processSelection( DeviceTreeView ts ) {
    }
}
