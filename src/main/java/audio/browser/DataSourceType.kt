package audio.browser

/**
 * Enum class representing the type of data source.
 */
enum class DataSourceType {
    LOCAL,
    REMOTE,
}
