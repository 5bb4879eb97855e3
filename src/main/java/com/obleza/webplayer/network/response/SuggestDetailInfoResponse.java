package com.obleza.webplayer.network.response;

import Jf.m_2;

public final class SuggestDetailInfoResponse {

    /**
     * Boxed Long, so it can be null. Check it before unboxing.
     */
    private @m_2 Long actionDate;
    private @m_2 String msg;
    /**
     * Plain int, 0 until set.
     */
    private int roleId;

    public final @m_2 Long getActionDate() {
        return actionDate;
    }

    public final void setActionDate(@m_2 Long actionDate) {
        this.actionDate = actionDate;
    }

    public final @m_2 String getMsg() {
        return msg;
    }

    public final void setMsg(@m_2 String msg) {
        this.msg = msg;
    }

    public final int getRoleId() {
        return roleId;
    }

    public final void setRoleId(int roleId) {
        this.roleId = roleId;
    }

}
