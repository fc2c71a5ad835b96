package app.camera

/**
 * The lengths the recording timer offers.
 */
interface CameraCounter {
    val durations: List<TimerEntry>
}
