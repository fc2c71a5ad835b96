package app.music2

/**
 * Endpoints and page size used by the music library.
 */
data class MusicLibraryConfig(
    val allTracksUrl: String = "",
    val homeUrl: String = "",
    val collectionsUrl: String = "",
    val genresUrl: String = "",
    val collectionTracksUrl: String = "",
    val genreTracksUrl: String = "",
    val searchTracksUrl: String = "",
    val tracksPerPage: Int = 20
)
