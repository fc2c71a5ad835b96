/*
 * Counts distinct effects across several VideoInfo objects, treating effects that share a drawable
 * uuid as one, so an effect shared by two videos counts once.
 */
package app.media2

fun List<VideoInfo>.countUniqueEffects(): Int {
    val type3Effects = this.flatMap(VideoInfo::getType3Effects)
    return type3Effects.distinctBy { it.drawable.uuid }.size
}


fun List<VideoInfo>.countUniqueEffectsOfType(type: Int): Int {
    val sameType = this.flatMap {
        it.getEffectsOfType(type)
    }

    return sameType.distinctBy { it.drawable.uuid }.size
}
