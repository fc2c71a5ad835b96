package app.video.player

/** Makes the playback engine a video player drives. */
internal interface PlayerFactory {
    fun create(): PlayerControls
}
