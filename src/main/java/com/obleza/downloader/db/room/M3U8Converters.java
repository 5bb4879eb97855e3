/*
 * Converts an M3U8 playlist object to and from a text column for Room. listToString writes it with
 * Gson and stringToList reads it back with Gson, so stored rows stay readable only while the M3U8
 * field names stay the same. toM3U8 separately parses a compact JSON form in which each field sits
 * under a single-letter key, filling the segment list from array j and the stream list from array
 * k.
 */
package com.obleza.downloader.db.room;

import org.jetbrains.annotations.Nullable;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.obleza.downloader.model.M3U8;
import com.obleza.downloader.model.M3U8Seg;
import com.obleza.downloader.model.M3U8Stream;

import java.util.ArrayList;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 M3U8转换
 */
public final class M3U8Converters {

    /**
     * Missing keys fall back to the org.json defaults: empty text for optString, 0 for optInt and
     * optLong, false for optBoolean and NaN for optDouble, so a missing duration becomes Float.NaN
     * after the cast. Text that is not a JSON object makes the JSONObject constructor throw
     * JSONException.
     */
    private final M3U8 toM3U8(String str) throws JSONException {
        M3U8 m3u8 = new M3U8();
        JSONObject json = new JSONObject(str);
        m3u8.videoName = json.optString("a");
        m3u8.finalUrl = json.optString("b");
        m3u8.errorMsg = json.optString("c");
        m3u8.success = json.optBoolean("d");
        m3u8.version = json.optInt("e");
        m3u8.sequence = json.optInt("f");
        m3u8.errorCode = json.optInt("g");
        m3u8.targetDuration = (float) json.optDouble("h");
        m3u8.isM3U8 = json.optBoolean("i");
        // tsList is replaced only when key j is present; otherwise it keeps whatever new M3U8()
        // gave it. getJSONArray throws JSONException when j holds something other than an array.
        if (json.has("j")) {
            JSONArray jsonArray = json.getJSONArray("j");
            int len = jsonArray.length();
            // Presized to the array length, so an array of 120 segments gives an ArrayList of
            // capacity 120. Segments are appended in array order.
            m3u8.tsList = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                M3U8Seg m3U8Seg = new M3U8Seg();
                // getJSONObject throws JSONException when an element is not an object, so one bad
                // element aborts the whole parse rather than skipping that segment.
                JSONObject segmentJson = jsonArray.getJSONObject(i);
                if (segmentJson != null) {
                    m3U8Seg.url = segmentJson.optString("a");
                    m3U8Seg.name = segmentJson.optString("b");
                    m3U8Seg.method = segmentJson.optString("c");
                    m3U8Seg.keyUri = segmentJson.optString("d");
                    m3U8Seg.keyIV = segmentJson.optString("e");
                    m3U8Seg.initSegmentUri = segmentJson.optString("f");
                    m3U8Seg.segmentByteRange = segmentJson.optString("g");
                    m3U8Seg.index = segmentJson.optInt("h");
                    m3U8Seg.retryCount = segmentJson.optInt("i");
                    m3U8Seg.tsSize = segmentJson.optLong("j");
                    m3U8Seg.contentLength = segmentJson.optLong("k");
                    m3U8Seg.duration = (float) segmentJson.optDouble("l");
                    m3U8Seg.hasDiscontinuity = segmentJson.optBoolean("m");
                    m3U8Seg.hasKey = segmentJson.optBoolean("n");
                    m3U8Seg.hasInitSegment = segmentJson.optBoolean("o");
                    m3U8Seg.complete = segmentJson.optBoolean("p");
                    m3U8Seg.mp4StartIndex = segmentJson.optLong("q");
                    m3U8Seg.mp4EndIndex = segmentJson.optLong("r");
                    m3U8Seg.isError = segmentJson.optBoolean("s");
                    if (m3u8.tsList != null)
                        m3u8.tsList.add(m3U8Seg);
                }
            }
        }
        // Streams follow the same pattern as segments, using their own keys a to f inside each
        // element.
        if (json.has("k")) {
            JSONArray jsonArray = json.getJSONArray("k");
            int len = jsonArray.length();
            m3u8.streams = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                M3U8Stream stream = new M3U8Stream();
                JSONObject streamJson = jsonArray.getJSONObject(i);
                if (streamJson != null) {
                    stream.peakBitrate = streamJson.optInt("a");
                    stream.averageBitrate = streamJson.optInt("b");
                    stream.width = streamJson.optInt("c");
                    stream.height = streamJson.optInt("d");
                    stream.frameRate = (float) streamJson.optDouble("e");
                    stream.url = streamJson.optString("f");
                    if (m3u8.streams != null)
                        m3u8.streams.add(stream);
                }
            }
        }
        return m3u8;
    }

    @TypeConverter
    @Nullable
    public final String listToString(@Nullable M3U8 value) {
        // A null M3U8 is stored as SQL NULL. Otherwise the text comes from Gson.toJson and must stay
        // readable by Gson.fromJson in stringToList.
        return value != null ? new Gson().toJson(value) : null;
    }

    @TypeConverter
    @Nullable
    public final M3U8 stringToList(@Nullable String value) {
        // Both null and empty text map to null, so an empty column never reaches Gson.fromJson.
        if (value != null && !TextUtils.isEmpty(value)) {
            // Gson fills fields by their Java names. Text it cannot parse raises
            // JsonSyntaxException here rather than returning null.
            return new Gson().fromJson(value, M3U8.class);
        }
        return null;
    }
}
