/*
 * Holder for a named entry with an id, a genre_id and a times count, all private behind getters
 * and setters.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

public final class DebLockingMoreResponse {

    private @Nullable String name;
    /**
     * The int fields read 0 until their setters run, so an unset id, genre_id or times cannot be
     * told apart from a real 0.
     */
    private int id;
    private int genre_id;
    private int times;

    public final @Nullable String getName() {
        return name;
    }

    public final void setName(@Nullable String name) {
        this.name = name;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getGenre_id() {
        return genre_id;
    }

    public final void setGenre_id(int genre_id) {
        this.genre_id = genre_id;
    }

    public final int getTimes() {
        return times;
    }

    public final void setTimes(int times) {
        this.times = times;
    }

}
