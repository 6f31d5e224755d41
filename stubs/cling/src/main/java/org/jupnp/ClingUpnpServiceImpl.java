/*
 * Stand-in for Cling's UpnpServiceImpl (stubs/cling): relocated to
 * org.fourthline.cling.UpnpServiceImpl, it gives Cling's constructor that starts the
 * service with the listeners registered. Everything else is jUPnP's.
 */
package org.jupnp;

import org.jupnp.registry.RegistryListener;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;

public class ClingUpnpServiceImpl extends UpnpServiceImpl {

    public ClingUpnpServiceImpl(RegistryListener... registryListeners) {
        super(new DefaultUpnpServiceConfiguration() {
            // jUPnP 2.7.1 hands the Jetty transport a null configuration here
            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }
        });
        startup();
        for (RegistryListener listener : registryListeners) {
            getRegistry().addListener(listener);
        }
    }
}
