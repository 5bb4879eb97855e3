/*
 * Event payload that carries a list of DownloadEntity records as tasks.
 */
package com.obleza.webplayer.event

import com.obleza.download.db.DownloadEntity
import java.util.ArrayList

data class DownloadInitEventNew(val tasks: ArrayList<DownloadEntity>)
