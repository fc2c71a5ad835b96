package app.editor3

import android.net.Uri

/**
 *  Result of the load process
 */
sealed class LoadResult {

    /**
     *  Intermediate state
    */
    object Idle : LoadResult()

    /**
     *  Process is running
     */
    object Loading : LoadResult()

    /**
     * Successful load
     */
    data class Success(val uri: Uri) : LoadResult()

    /**
     * Load failed
     */
    object Failure : LoadResult()
}
