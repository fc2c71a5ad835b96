package app.di2

import android.net.Uri
import androidx.core.net.toFile
import app.export3.ExportParams
import app.export3.ExportParamsFactory
import app.exportkit.ExportSettings
import app.music.MusicEffect
import app.video.VideoRangeList
import effect.timeline.EffectStacks

/**
 * Builds one export into the export folder, named after the time it was built.
 */
internal class ExportDirParamsFactory(
    private val exportDir: Uri,
    private val exportSettings: ExportSettings,
) : ExportParamsFactory {

    override fun buildExportParams(
        effects: EffectStacks,
        videoRangeList: VideoRangeList,
        musicEffects: List<MusicEffect>,
        videoVolume: Float
    ): List<ExportParams> = listOf(
        ExportParams.Builder(resolution = exportSettings.resolution)
            .setEffects(effects)
            .setVideoRangeList(videoRangeList)
            .setMusicEffects(musicEffects)
            .setVolumeAudio(videoVolume)
            .setDestDir(exportDir.toFile().apply { mkdirs() })
            .setFileName("export_${System.currentTimeMillis()}")
            .build()
    )
}
