package app.video.export

import app.config.TestMediaStore
import app.config.isGif
import app.config.startBehindTestLicence
import app.export3.ExportParamsFactory
import app.video.VideoRangeList
import effect.timeline.EffectStacks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * GIFs are made by the ffmpeg executable in the app's native library folder. The draft cover is
 * made through the editor's save (EditorTest); the export's GIF preview after the render, which
 * needs EGL and cannot run here: it is made here from a video where the export writes its own.
 */
@RunWith(RobolectricTestRunner::class)
class GifMakerTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun exportsGifPreviewIsMadeBesideTheExportedVideo() {
        val koin = startBehindTestLicence()
        val export = koin.get<ExportParamsFactory>().buildExportParams(EffectStacks(), VideoRangeList(emptyList()), emptyList(), 1f).single()
        val video = TestMediaStore.makeVideo(export.destDir, export.fileName, 2)
        val preview = export.interactivePreviewParams!!
        assertEquals(File(export.destDir, export.fileName + ".gif"), preview.destFile)

        assertTrue(koin.get<GifMaker>().makeGif(video.path, preview))
        assertTrue(preview.destFile.isGif())
        // Made again without overwrite (a draft's cover on each switch), the GIF there is kept.
        val made = preview.destFile.lastModified()
        assertTrue(koin.get<GifMaker>().makeGif(video.path, preview))
        assertTrue(preview.destFile.isGif() && preview.destFile.lastModified() == made)
    }
}
