package listener

import java.io.File

/**
 * Fetches a task's network cover into the given local file (the download manager asks for it
 * when a task starts and its cover file is missing).
 */
interface CoverListener {
    fun downloadCover(coverUrl: String, coverFile: File)
}
