package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

/**
 * One option of a WBRadioGroupView: its label and whether it is the chosen one.
 */
public final class WBRadioModel {

    private @Nullable String content;
    private boolean selected;

    public final @Nullable String getContent() {
        return content;
    }

    public final void setContent(@Nullable String content) {
        this.content = content;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
