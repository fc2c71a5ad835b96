/*
 * Load outcome: a theme list, an integer progress, or an error message.
 */
package app.autocut

sealed class LoadState {
    data class Success(val themes: List<AutoCutTheme>) : LoadState()
    data class Progress(val progress: Int) : LoadState()

    data class Error(val message: String?) : LoadState()
}
