/*
 * Response wrapper whose data object holds one flag saying whether new system messages exist.
 */
package com.obleza.webplayer.network.response;

import com.obleza.webplayer.network.base.BaseResponse;

public class FetchSystemNewMsgResponse extends BaseResponse {
    public SystemNewMsg data;

    public static class SystemNewMsg {
        public boolean hasNewMsg;
    }
}
