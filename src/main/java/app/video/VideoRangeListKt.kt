/*
 * True if at least one range has pipApplied set, and false for an empty list.
 */
package app.video

val VideoRangeList.containsPipRange get() = this.data.any { it.pipApplied }
