package app.export3

import android.net.Uri
import android.os.Parcelable
import android.util.Size
import app.effects2.Resolution
import app.music.MusicEffect
import app.video.VideoRangeList
import com.fenriro.sdk.core.AspectRatio
import effect.timeline.EffectStacks

/**
 * What the editor hands to the export: sourceUri is the preview picture, Uri.EMPTY to render one.
 */
class ExportParams2(
    val sourceUri: Uri,
    val videoRangeList: VideoRangeList,
    val effects: EffectStacks,
    val musicEffects: List<MusicEffect>,
    val volume: Float,
    val size: Size,
    val aspectRatio: AspectRatio,
    val targetPreset: Resolution.Preset?,
) {
    var bundleArgs: Parcelable? = null
    var startCallback: (() -> Unit)? = null
}
