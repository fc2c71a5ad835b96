package app.di2

import android.net.Uri
import androidx.core.net.toFile
import app.export3.ExportParams
import app.export3.ExportParamsFactory
import app.exportkit.ExportSettings
import app.music.MusicEffect
import app.video.VideoRangeList
import app.video.export.GifMaker
import effect.timeline.EffectStacks
import java.io.File

/**
 * Builds one export into the export folder, named after the time it was built, with its GIF preview.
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
    ): List<ExportParams> {
        val destDir = exportDir.toFile().apply { mkdirs() }
        val fileName = "export_${System.currentTimeMillis()}"
        // The GIF preview of the export is written beside it, as ExportTask makes it.
        return listOf(
            ExportParams.Builder(resolution = exportSettings.resolution, interactivePreviewParams = GifMaker.Params(File(destDir, "$fileName.gif")))
                .setEffects(effects)
                .setVideoRangeList(videoRangeList)
                .setMusicEffects(musicEffects)
                .setVolumeAudio(videoVolume)
                .setDestDir(destDir)
                .setFileName(fileName)
                .build()
        )
    }
}
