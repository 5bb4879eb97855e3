package com.obleza.screencast.dlna;

import org.jupnp.UpnpServiceConfiguration;

import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.transport.spi.StreamClient;

import transport.DlnaStreamClient;

public class DLNABrowserService extends AndroidUpnpServiceImpl {

    @Override
    public void onCreate() {
        super.onCreate();
        // jupnp, unlike Cling, creates the UPnP stack stopped.
        upnpService.startup();
    }

    @Override
    public UpnpServiceConfiguration createConfiguration() {
        // Each call to createStreamClient returns a new DlnaStreamClient.
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public StreamClient createStreamClient() {
                return new DlnaStreamClient();
            }
        };
    }
}
