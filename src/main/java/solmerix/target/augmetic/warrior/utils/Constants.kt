/*
 * Holds app-wide constants: free-user video limits, paging sizes, the video folder under filesDir
 * used by FileDownloadService, and the no-internet message.
 */
package solmerix.target.augmetic.warrior.utils

object Constants {
    const val FREE_USER_VIDEO_COUNT = 1L
    const val FREE_USER_VIDEO_COUNT_LATEST = 5L
    const val PAGING_INITIAL_PAGE_SIZE = 10
    const val PAGING_PREFETCH_DISTANCE = 10
    const val DIR_VIDEO = "twbm.m"
    const val ERROR_NO_INTERNET = "Please check your internet connectivity and try again"

    const val AWS_ACCELERATOR_CHAR_POS = 22
}
