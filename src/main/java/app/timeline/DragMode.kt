/*
 * Three drag modes, named for an effect drag, a video drag and scaling.
 */
package app.timeline

enum class DragMode {
    EFFECT_DRAG,
    VIDEO_DRAG,
    SCALE
}
