/*
 * Labels the top node of the device tree; toString returns the constructor's text, which
 * DeviceTreeView uses as the node label.
 */
package net.sylenor.upnp;

public class DeviceRootItem
{
    private String identity;

    public DeviceRootItem(String value )
    {
        this.identity = value;
    }

    @Override
    public String toString()
    {
        return identity;
    }
}
