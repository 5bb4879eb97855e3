package com.obleza.screencast.dlna;

import ie.f_2;

import je.d_2;
import je.e_2;

import transport.DlnaStreamClient;

public class DLNABrowserService extends e_2 {

    @Override
    public f_2 a() {
        // Each call to H returns a new DlnaStreamClient.
        return new d_2() {
            @Override
            public ne.e_2 H() {
                return new DlnaStreamClient();
            }
        };
    }
}
