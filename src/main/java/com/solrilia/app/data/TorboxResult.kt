package com.solrilia.app.data

/** TorBox torrent status: the stream URL once ready, plus download state and progress. */
data class TorboxResult(
    val status: String = "downloading",
    val streamUrl: String = "",
    val torrentId: Long = 0,
    val fileId: Long = 0,
    val name: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val downloadState: String = "",
    val progress: Double = 0.0,
) {
    /**
     * Ready only when status is "ready" and a stream URL is present, so a default instance
     * ("downloading", no URL) never is.
     */
    val isReady: Boolean get() = status == "ready" && streamUrl.isNotBlank()

    /** Best available label: the file name, then the torrent name, then a fixed fallback. */
    val displayName: String get() = (fileName.ifBlank { name }).ifBlank { "TorBox stream" }
}
