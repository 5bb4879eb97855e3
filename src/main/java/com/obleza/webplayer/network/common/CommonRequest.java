/*
 * Plain request holder with two public string fields, body and ticket, both null until set.
 */
package com.obleza.webplayer.network.common;

public class CommonRequest {
    public String body;

    public String ticket;

}
