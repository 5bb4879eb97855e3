/*
 * Holds one genre as its name, id and genre_id, and is Parcelable so it can travel in a Bundle or
 * an Intent. writeToParcel and the Parcel constructor work as a pair: fields are written and read
 * back in the same order. The platform uses CREATOR to rebuild instances on the receiving side.
 */
package com.obleza.webplayer.network.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A genre (home tab or welfare entry): id, the genre_id its lists are asked by, and its name.
 */
public class GenreResponse implements Parcelable {
    private String name;
    private long id;
    private int genre_id;

    public GenreResponse() {
    }

    public GenreResponse(String name, long id, int genre_id) {
        this.name = name;
        this.id = id;
        this.genre_id = genre_id;
    }

    /**
     * Reads in exactly the order that writeToParcel writes: string, then long, then int. A new
     * field must go at the same place in both methods, or every field after it is read from the
     * wrong bytes.
     */
    protected GenreResponse(Parcel in) {
        name = in.readString();
        id = in.readLong();
        genre_id = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getGenre_id() {
        return genre_id;
    }

    public void setGenre_id(int genre_id) {
        this.genre_id = genre_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeInt(genre_id);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<GenreResponse> CREATOR = new Creator<GenreResponse>() {
        @Override
        public GenreResponse createFromParcel(Parcel in) {
            return new GenreResponse(in);
        }

        @Override
        public GenreResponse[] newArray(int size) {
            return new GenreResponse[size];
        }
    };
}
