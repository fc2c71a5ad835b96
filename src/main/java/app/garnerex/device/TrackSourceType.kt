package app.garnerex.device

/**
 * Enum representing different types of track sources.
 *
 * This enum defines the types of sources from which a track can be obtained:
 * - [REMOTE_LOCAL]: Represents a track that can be stored both remotely and locally.
 * - [REMOTE]: Represents a track that is only stored remotely.
 * - [LOCAL]: Represents a track that is only stored locally.
 */
enum class TrackSourceType {
    /**
     * Represents a track that can be located both remotely and locally.
     */
    REMOTE_LOCAL,

    /**
     * Represents a track that can only be located remotely.
     */
    REMOTE,

    /**
     * Represents a track that can only be located locally.
     */
    LOCAL,
}
