/*
 * Tests the export pipeline behind the test licence. ExportManager's LiveData state starts at
 * ExportCancelled and moves to Error, Stopped or Success. ErrorParser maps failures to error
 * types. The tests also cover MediaExporter's preview and frame-extraction steps, ExportTask2's
 * time tables reached by reflection, MediaEncoder2's wait for audio, and ExportBundleProvider's
 * bundle. Rendering needs EGL, which Robolectric lacks, so the tests use inputs that fail before
 * rendering or set the finished state by hand. Background work is awaited by idling the main
 * looper between short sleeps.
 */
package app.export3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.export.bundle.DefaultActionHandler
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Bundle
import android.graphics.Bitmap
import app.effects2.Resolution
import app.exportkit.ExportSettings
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import com.fenriro.sdk.core.effects.n_2
import com.fenriro.sdk.effects.ve.`object`.BitmapEffect
import effect.timeline.VisualTimedEffect
import java.util.UUID
import android.util.Size
import app.config.LicenseController
import app.config.LicenseException
import com.fenriro.sdk.x_license_utils.LicenseStatus
import app.config.startBehindTestLicence
import app.export.MediaExporter
import app.export.ExportTask2
import app.export.MediaExportFactory
import app.media.encoding.EncoderConfig
import app.media.encoding.MediaEncoder2
import android.media.MediaFormat
import android.util.SparseArray
import android.util.SparseLongArray
import org.robolectric.shadows.ShadowMediaCodec
import kotlin.concurrent.thread
import app.export.bundle.ExportBundleProvider
import app.media2.ScaleType
import app.media2.VideoDrawParams
import app.media2.VideoInfo
import app.video.VideoRangeList
import app.video.VideoRecordRange
import app.effects.media.RecordingType
import java.io.File
import com.fenriro.sdk.core.AspectRatio
import effect.timeline.EffectStacks
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ExportFlowManagerTest {

    private lateinit var koin: Koin

    @Before
    fun start() {
        koin = startBehindTestLicence()
    }

    @After
    fun stop() = stopKoin()

    /**
     * An export with no clips, effects or music, at 720×1280 and 9:16 with no preset. Only the
     * preview URI varies.
     */
    private fun params(preview: Uri) = ExportParams2(
        preview, VideoRangeList(emptyList()), EffectStacks(), emptyList(), 1f, Size(720, 1280), AspectRatio(9.0 / 16.0), null,
    )

    /** Runs the main looper until the state leaves [from]; the licence answer comes from a background coroutine. */
    private fun ExportManager.awaitStateOtherThan(from: ExportResult): ExportResult {
        // At most 200 rounds of 10 ms, about 2 s. After that, whatever state is current is
        // returned for the assertion to judge.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (state.value != from) return state.value!!
            Thread.sleep(10)
        }
        return state.value!!
    }

    /** Runs the main looper until the export ends in an error other than [other]. */
    private fun ExportManager.awaitError(other: ExportResult? = null): ExportResult? {
        // At most 300 rounds, about 3 s. Skipping [other] lets a second export's error be told
        // apart from the first export's error still in the state.
        repeat(300) {
            ShadowLooper.idleMainLooper()
            state.value.let { if (it is ExportResult.Error && it != other) return it }
            Thread.sleep(10)
        }
        return state.value
    }

    @Test
    fun exportWithoutAValidLicenceStopsAtInvalidLicenceAndStartsNothing() {
        // Overwrites the granted status with EXPIRED by reflection after the start has run.
        LicenseController::class.java.getDeclaredField("status").apply { isAccessible = true }.set(LicenseController, LicenseStatus.EXPIRED)
        val manager = koin.get<ExportManager>()
        // A manager that has not exported yet reports ExportCancelled as its idle state.
        assertEquals(ExportResult.ExportCancelled, manager.state.value)
        var started = false
        manager.startExport(params(Uri.parse("file:///preview.png")).apply { startCallback = { started = true } })
        assertEquals(ExportResult.Error(ExportErrorType.INVALID_LICENSE), manager.awaitStateOtherThan(ExportResult.ExportCancelled))
        // The start callback never ran and no export is running.
        assertFalse(started || manager.isExporting)
        // The manager is the same instance on each Koin lookup.
        assertSame(manager, koin.get<ExportManager>())
    }

    @Test
    fun cancelReportsStoppedAndResetReturnsToIdle() {
        val manager = koin.get<ExportManager>()
        manager.cancelExport(ExportStopReason.CANCELLED_BY_USER)
        // Cancelling with no export running still reports Stopped with the given reason.
        assertEquals(ExportResult.Stopped(ExportStopReason.CANCELLED_BY_USER), manager.awaitStateOtherThan(ExportResult.ExportCancelled))
        manager.resetState()
        assertEquals(ExportResult.ExportCancelled, manager.state.value)
    }

    @Test
    fun aFailedPreviewIsReportedAndTheNextExportStillRunsToItsResult() {
        val manager = koin.get<ExportManager>()
        val missing = Uri.fromFile(File(RuntimeEnvironment.getApplication().filesDir, "missing.mp4"))
        // A 3000 ms gallery clip whose source file does not exist, so any real export of it fails.
        val ranges = VideoRangeList(listOf(VideoRecordRange(durationMs = 3_000L, speed = 1f, sourceUri = missing,
            drawParams = VideoDrawParams(ScaleType.Fit), type = RecordingType.GALLERY, pipApplied = false, containsAudio = false)))
        fun export(preview: Uri) = ExportParams2(preview, ranges, EffectStacks(), emptyList(), 1f, Size(720, 1280), AspectRatio(9.0 / 16.0), null)

        // Uri.EMPTY as the preview gives PREVIEW_ERROR. With a preview given, the missing clip
        // then gives EXPORT_RESULT_ERROR, so the manager takes a new export after a failure.
        manager.startExport(export(Uri.EMPTY))
        val previewError = ExportResult.Error(ExportErrorType.PREVIEW_ERROR)
        assertEquals(previewError, manager.awaitError())
        assertFalse(manager.isExporting)

        manager.startExport(export(Uri.parse("file:///preview.png")))
        assertEquals(ExportResult.Error(ExportErrorType.EXPORT_RESULT_ERROR), manager.awaitError(other = previewError))
        assertFalse(manager.isExporting)
    }

    @Test
    fun aFinishedExportEndsTheActivityWithItsResult() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.DRAFTS)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        // The render needs EGL, which this host lacks: the flow's state is set as a finished export leaves it.
        val video = ExportVideo(Uri.parse("file:///export.mp4"), 720, 1280, Uri.EMPTY, Uri.parse("file:///export.gif"), 4_000_000L)
        val finished = ExportResult.Success(listOf(video), Uri.parse("file:///exported_preview.png"), Uri.parse("file:///exported_meta.txt"), Bundle())
        (koin.get<ExportManager>().state as MutableLiveData<ExportResult>).value = finished
        ShadowLooper.idleMainLooper()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the Success under DefaultActionHandler.EXTRA_EXPORTED_SUCCESS,
        // with the video list intact.
        val result = shadowOf(activity).resultIntent.getParcelableExtra<ExportResult.Success>(DefaultActionHandler.EXTRA_EXPORTED_SUCCESS)
        assertEquals(listOf(video), result!!.videoList)
    }

    @Test
    fun refusedLicenceMapsToInvalidLicenceAndOtherFailuresToResultError() {
        val parser = koin.get<ErrorParser>()
        // A LicenseException maps to INVALID_LICENSE, and any other exception to
        // EXPORT_RESULT_ERROR.
        assertEquals(ExportErrorType.INVALID_LICENSE, parser.parse(LicenseException("refused")))
        assertEquals(ExportErrorType.EXPORT_RESULT_ERROR, parser.parse(IllegalStateException("codec")))
    }

    @Test
    fun previewIsTheGivenPictureOrFailsWhenThereIsNothingToRender() = runBlocking {
        val exporter = koin.get<MediaExporter>()
        val picture = Uri.parse("file:///picture.png")
        // prepare gives a Deferred Result. With a picture URI, the output is that same URI.
        assertEquals(ExportOutput(picture), exporter.prepare(params(picture)).await().getOrThrow())
        val failed = exporter.prepare(params(Uri.EMPTY)).await()
        // With Uri.EMPTY and no clips, the Result fails with an IllegalStateException.
        assertTrue(failed.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun aFailedEncodingComesBackAsAFailedResultWithEachRangeInfo() = runBlocking {
        // The host exports at FHD.
        loadKoinModules(module { single { ExportSettings(Resolution.Preset.FHD) } })
        val exporter = koin.get<MediaExporter>()
        val missing = Uri.fromFile(File(RuntimeEnvironment.getApplication().filesDir, "missing.mp4"))
        // Two 3000 ms ranges on the missing file. Only the start within the clip and the recording
        // type differ.
        fun range(type: RecordingType, from: Long) = VideoRecordRange(durationMs = 3_000L, speed = 1f, sourceUri = missing,
            playFromMs = from, drawParams = VideoDrawParams(ScaleType.Fit), type = type, pipApplied = false, containsAudio = false)
        // A sticker as the editor placed it; the export scales its own copy to the preview's preset.
        val quad = n_2().apply { c(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f) }
        val effects = EffectStacks().apply { visualStack += VisualTimedEffect(BitmapEffect(UUID.randomUUID(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), quad)) }
        val params = ExportParams2(missing, VideoRangeList(listOf(range(RecordingType.CAMERA, 500L), range(RecordingType.GALLERY, 0L))),
            effects, emptyList(), 1f, Size(720, 1280), AspectRatio(9.0 / 16.0), Resolution.Preset.HD)

        // The result fails because the source is missing, but each result still carries the range
        // info that was built.
        val results = exporter.extractFrames(params, null).await()

        assertTrue(results.single().result.isFailure)
        val sources = results.single().info.sources
        // Sources keep clip order, and report the recording type as lower-case text.
        assertEquals(listOf("camera", "gallery"), sources.map { it.type })
        // The second range starts at 2500 ms on the output: the first clip plays from 500 of its
        // 3000 ms, leaving 2500.
        assertEquals(2_500, sources[1].startMs)
        fun n_2.values() = FloatArray(8).also { a().duplicate().get(it) }.toList()
        val placed = quad.values()
        // Expected quad: each placed value times the output width divided by the 720-pixel editing
        // width.
        val scaled = placed.map { it * results.single().info.size.width / 720f }
        assertEquals(scaled, (results.single().info.effects.visualStack.first().drawable.renderParamsProvider as n_2).values())
        // Tried again with the same parameters (the activity's retry): scaled once again, the editor's sticker keeps its quad.
        val retried = exporter.extractFrames(params, null).await().single().info.effects
        assertEquals(scaled, (retried.visualStack.first().drawable.renderParamsProvider as n_2).values())
        assertEquals(placed, quad.values())
    }

    @Test
    fun theExportsTimeTablesHoldEachClipsMillisecondsOnTheTimeline() {
        // ExportTask2.export builds them before its render (EGL, which this host lacks): a slot a
        // millisecond of each clip, its time on the clip's part of the output in ns.
        fun clip(ms: Long) = VideoRecordRange(durationMs = ms, speed = 1f, sourceUri = Uri.EMPTY, type = RecordingType.GALLERY, pipApplied = false, containsAudio = true)
        val clips = listOf(clip(2_000L), clip(3_000L))
        val speeds = SparseArray<FloatArray>()
        val times = SparseArray<LongArray>()
        val durations = SparseLongArray()
        val task = ExportTask2()
        // Finds the private method by name and calls it on task. single fails if the name is
        // overloaded.
        fun step(name: String, vararg args: Any) = ExportTask2::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(task, *args)
        // Fills the per-clip arrays, one slot per millisecond of each clip. Clip 1's first 1000
        // slots are then set to speed 2.
        step("initArrays", clips, speeds, times)
        speeds[1].fill(2f, 0, 1_000)
        step("computeTimestamps", clips, speeds, times, durations)
        // Clip 0 plays at speed 1, so its millisecond 1000 falls at 1 s, which is 1e9 ns.
        assertEquals(1_000_000_000L, times[0][1_000])
        // Clip 1's first second plays at speed 2, so its millisecond 1000 falls at 0.5 s.
        assertEquals(500_000_000L, times[1][1_000])
        // Clip 0 lasts 2000 ms at 1×, or 2 s. Clip 1 is 1000 ms at 2×, 0.5 s, plus 2000 ms at 1×,
        // 2 s, for 2.5 s.
        assertEquals(listOf(2_000_000_000L, 2_500_000_000L), listOf(durations[0], durations[1]))
    }

    @Test
    fun anExportWhoseClipGaveNoVideoFrameStillEnds() {
        // The device's encoders (Robolectric's codec stand-in copies input to output).
        val copy = ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy)
        val context = RuntimeEnvironment.getApplication()
        val output = File(context.filesDir, "export.mp4")
        // The encoder of an export with audio (VideoEncoderWrapper's), its audio thread the export's.
        val encoder = MediaEncoder2(null, MediaExportFactory(context, emptyList(), emptyList(), emptyList()), output.path,
            EncoderConfig.withAudio(Uri.EMPTY, output), null, 0L, 1f, null, Size(720, 1280), false)
        // prepare must come before startRecording for the audio wait to have an encoder to wait
        // on.
        encoder.prepare()
        encoder.startRecording()
        // The first clip gave no frame: VideoEncoderWrapper.release first waits for the audio.
        val release = thread { encoder.awaitAudioFinish() }
        release.join(10_000)
        assertFalse(release.isAlive)
    }

    @Test
    fun bundlePassesInputThroughAndCountsDistinctSources() = runBlocking {
        val provider = koin.get<ExportBundleProvider>()
        val clip = VideoInfo.VideoInfoRange("clip", "camera", 4_000L, 0, 4_000)
        val other = VideoInfo.VideoInfoRange("other", "gallery", 2_000L, 4_000, 6_000)
        // Three ranges are given, but the clip range appears twice.
        val info = VideoInfo(10L, 6_500L, Size(720, 1280), 0.5625, EffectStacks(), emptyList(), listOf(clip, clip, other))
        val input = Uri.parse("content://host/item")

        // Two copies of the same info are passed, to check what the analytics count and sum.
        val bundle = provider.createBundleAsync(input, listOf(info, info)).await()

        assertEquals(input, bundle.getParcelable<Uri>("export_input"))
        val output = bundle.getBundle("export_output") as Bundle
        val analytics = JSONObject(output.getString("analytics")!!)
        // video_duration is 6.5 seconds, from the info's 6500 ms.
        assertEquals(6.5, analytics.getDouble("video_duration"), 0.0)
        assertEquals(2, analytics.getInt("video_count"))
        // Entry 1 of video_sources starts at 4.0 s, other's 4000 ms. The repeated clip range was
        // therefore dropped before indexing.
        assertEquals(4.0, analytics.getJSONArray("video_sources").getJSONObject(1).getDouble("startTime"), 0.0)
        assertEquals("720x1280", analytics.getJSONArray("video_resolutions").getString(0))
        // No pixelate entries and no audio are produced for an export with no effects or music.
        assertEquals(0, JSONArray(output.getString("pixelate")).length())
        assertEquals(0, output.getParcelableArray("audio")!!.size)
        // Even with a null input and no infos, the bundle has an export_input key.
        assertTrue(provider.createBundleAsync(null, emptyList()).await().containsKey("export_input"))
    }
}
