/*
 * One track's display metadata and duration, matched to themes by id.
 */
package app.autocut

data class AutoCutTrack(val id: String, val trackName: String,
                        val subtitle: String, val artist: String, val trackUrl: String,
                        val imageUrl: String, val duration: Long)
