package autocut2

sealed class DownloadUiState {
    object Idle : DownloadUiState()
    data class Progress(val progress: Int) : DownloadUiState()
    object Hidden : DownloadUiState()
}
