/*
 * Builds display titles for download entries from their video and episode names, and strips such
 * titles back to a bare episode label, choosing the format by the numeric category; both functions
 * may rewrite the entity's episodeName as they go.
 */
package app.tools

import com.obleza.download.db.DownloadEntity

object DownloadTitleFormatter {
    /**
     * 拼接下载任务的标题
     */
    fun formatDownloadTitle(task: DownloadEntity): String? {
        // Categories 2 and 4 get the episode marker, category 3 gets the issue marker, and any
        // other category returns episodeName unchanged; for example videoName "A" and episodeName
        // "5" in category 2 give "A  第5集".
        return when (task.category) {
            2, 4 -> {
                String.format("%s  第%s集", task.videoName, task.episodeName)
            }
            3 -> {
                if (task.episodeName?.endsWith("期") == true) {
                    String.format("%s  %s", task.videoName, task.episodeName)
                } else {
                    // A 期 that is not at the end is removed from the entity itself, so "第3期上" is
                    // stored as "第3上" and the title becomes "A  第3上期".
                    if(task.episodeName?.contains("期") == true){
                        task.episodeName = task.episodeName?.replace("期", "")
                    }
                    String.format("%s  %s期", task.videoName, task.episodeName)
                }
            }
            else -> {
                task.episodeName
            }
        }
    }

    /**
     * 去掉剧集名中的视频名和集/期后缀
     */
    fun formatEpisodeName(task: com.obleza.downloader.db.DownloadEntity): String? {
        // Reverses the category 2 and 3 title shapes: "A  第5集" becomes "5", while "A  12期" becomes
        // "12期" because a trailing 期 is kept; category 4 goes to the else branch and is returned
        // unchanged.
        when (task.category) {
            2 -> {
                if (task.episodeName?.contains(task.videoName) == true) {
                    task.episodeName = task.episodeName?.replace("${task.videoName}  第", "")
                }
                if (task.episodeName?.contains("集") == true) {
                    task.episodeName = task.episodeName?.replace("集", "")
                }
                return task.episodeName
            }
            3 -> {
                if (task.episodeName?.contains(task.videoName) == true) {
                    task.episodeName = task.episodeName?.replace("${task.videoName}  ", "")
                }
                if (task.episodeName?.endsWith("期") == true) {
                } else {
                    if (task.episodeName?.contains("期") == true) {
                        task.episodeName = task.episodeName?.replace("期", "")
                    }
                }
                return task.episodeName
            }
            else -> {
                return task.episodeName
            }
        }

    }
}
