/*
 * Plain holder for an API record with an id, a version string and an integer type.
 */
package com.obleza.webplayer.network.response;

public class ApiInfoResponse {

    public long id;
    public String version;
    public int apiType;
}
