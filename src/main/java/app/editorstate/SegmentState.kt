package app.editorstate

/**
 * The caption segment the preview list scrolls to; none() points at no segment.
 */
class SegmentState(private val index: Int, private val smooth: Boolean) {
    fun index(): Int = index

    fun isSmooth(): Boolean = smooth

    override fun toString(): String = "SegmentState(index=$index, smooth=$smooth)"

    companion object {
        fun none(): SegmentState = SegmentState(-1, false)
    }
}
