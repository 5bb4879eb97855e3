/*
 * One suggestion detail entry: a message text, a role id and an optional action date.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

public final class SuggestDetailInfoResponse {

    /**
     * Boxed Long, so an entry without a date holds null; unboxing it without a check throws
     * NullPointerException.
     */
    private @Nullable Long actionDate;
    private @Nullable String msg;
    private int roleId;

    public final @Nullable Long getActionDate() {
        return actionDate;
    }

    public final void setActionDate(@Nullable Long actionDate) {
        this.actionDate = actionDate;
    }

    public final @Nullable String getMsg() {
        return msg;
    }

    public final void setMsg(@Nullable String msg) {
        this.msg = msg;
    }

    public final int getRoleId() {
        return roleId;
    }

    public final void setRoleId(int roleId) {
        this.roleId = roleId;
    }

}
