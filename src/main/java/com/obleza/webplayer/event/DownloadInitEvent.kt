package com.obleza.webplayer.event

//是否有正在下載的任務
data class DownloadInitEvent(val hasDownloadingTask:Boolean = false)
