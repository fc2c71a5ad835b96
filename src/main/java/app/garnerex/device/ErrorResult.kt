/*
 * Lists the ways loading music can fail, each tied to a string resource and an icon resource that
 * stays 0 for every kind here. The kinds are classes rather than objects and define no equals, so
 * two instances of one kind are not equal: tell them apart with is checks, not by comparing
 * instances or textRes.
 */
package app.garnerex.device

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.res.R

/**
 * Why loading music failed: the text and the icon the music browser shows for it.
 */
sealed class ErrorResult(@StringRes val textRes: Int, @DrawableRes val iconRes: Int = 0) {
    class Cancelled : ErrorResult(R.string.music_error_cancelled)
    class NoConnection : ErrorResult(R.string.music_error_no_connection)
    /**
     * Same text as NoConnection; only the class tells the two apart.
     */
    class Network : ErrorResult(R.string.music_error_no_connection)
    class NoData : ErrorResult(R.string.music_error_no_data)
    /**
     * Shares the no-data text with NoData.
     */
    class EmptyResult : ErrorResult(R.string.music_error_no_data)
    class NoCategories : ErrorResult(R.string.music_error_no_categories)
    class NoCategorySearchResults : ErrorResult(R.string.music_error_no_search_results)
    class NoTracks : ErrorResult(R.string.music_error_no_tracks)
    /**
     * Same text as NoCategorySearchResults.
     */
    class NoSearchResults : ErrorResult(R.string.music_error_no_search_results)
    class Download : ErrorResult(R.string.music_error_download)
    class Code106 : ErrorResult(R.string.music_error_code_106)
    class Code300 : ErrorResult(R.string.music_error_code_300)
    class Code301 : ErrorResult(R.string.music_error_code_301)
    class Code302 : ErrorResult(R.string.music_error_code_302)
    class Code303 : ErrorResult(R.string.music_error_code_303)
    class ClientError : ErrorResult(R.string.music_error_client)
    class ServerError : ErrorResult(R.string.music_error_server)
    class Unknown : ErrorResult(R.string.music_error_unknown)
}
