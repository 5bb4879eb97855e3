package exception

/** A failed download of a file part (FenmeRoTask). */
class DownloadException(message: String) : RuntimeException(message)
