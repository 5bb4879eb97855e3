/*
 * Empty marker type with no fields, so any meaning comes from where it is posted and received.
 */
package com.obleza.webplayer.event;

final public class DownloadPathEvent {
}
