/*
 * Receives registry events from the Cling UPnP library and turns them into log lines through
 * UPNPServiceManager. Only remoteDeviceAdded changes program state: it passes the device to the
 * DeviceManager on the JavaFX application thread. setDeviceManager must run before the first
 * remote device is added, because the queued runnable calls the stored manager. Updates produce
 * nothing, and removals are only logged, so the device tree is never pruned here.
 */
package net.sylenor.upnp;

import javafx.application.Platform;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class DeviceDiscoveryListener implements RegistryListener
{

    /**
     * Assigned through UPNPServiceManager.setLogPanel. It is read inside the runnable that
     * remoteDeviceAdded queues, so what counts is its value when the FX thread runs it, not when
     * the event arrived.
     */
    private DeviceManager deviceManager = null;

    public DeviceDiscoveryListener()
    {

    }

    public void setDeviceManager(DeviceManager dm)
    {
        this.deviceManager = dm;
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
    {
        UPNPServiceManager.getInstance().logMessage("Discovery started: " + device.getDisplayString());
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
    {
        UPNPServiceManager.getInstance().logMessage("Discovery failed: " + device.getDisplayString() + " => " + ex);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device)
    {
        UPNPServiceManager.getInstance().logMessage("Remote device available: " + device.getDisplayString());
        // Registry callbacks arrive on library threads, so the tree is changed on the FX thread.
        Platform.runLater(() -> this.deviceManager.addDeviceToList(device));
    }

    /**
     * Updates are ignored, so changes to a device after discovery do not reach the tree.
     */
    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device)
    {
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
    {
        UPNPServiceManager.getInstance().logMessage("Remote device removed: " + device.getDisplayString());
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device)
    {
        UPNPServiceManager.getInstance().logMessage("Local device added: " + device.getDisplayString());
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device)
    {
        UPNPServiceManager.getInstance().logMessage("Local device removed: " + device.getDisplayString());
    }

    @Override
    public void beforeShutdown(Registry registry)
    {
        // Counts every device still registered, local and remote, at the moment shutdown begins.
        UPNPServiceManager.getInstance().logMessage("Before shutdown, the registry has devices: " + registry.getDevices().size());
    }

    @Override
    public void afterShutdown()
    {
        UPNPServiceManager.getInstance().logMessage("Shutdown of registry complete!");
    }
}
