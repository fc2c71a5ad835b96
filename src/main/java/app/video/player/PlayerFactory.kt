package app.video.player

/** Makes the playback engine a video player drives. */
interface PlayerFactory {
    fun create(): PlayerControls
}
