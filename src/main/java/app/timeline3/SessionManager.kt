/*
 * Restores the last editing session as a stack of camera, trimmer and editor fragments, and keeps
 * the entry point and music effects in the session params file. loadLastSession reads the entry
 * point, turns the SessionData stack into fragments and publishes the result through sessionStore.
 * entryPoint is held in memory and mirrored to the file, and isSessionEditable answers from the
 * in-memory copy. The file writes run in a coroutine scope on CoroutineDispatchers.main, except in
 * resetToDrafts, which writes on the calling thread.
 */
package app.timeline3

import android.content.Context
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.camera.PipConfig
import app.camera.SlideSource
import storage.FileStorage
import app.camera2.CameraFragment
import app.editor3.EditorArgs
import app.effects2.CoroutineDispatchers
import app.json.EditorSession
import app.json.MusicEffectParamsMapper
import app.json.SessionJsonSerializer
import app.media.VideoDetails
import app.media.isAccessible
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import app.picker.ui.VideoTrimmerFragment
import app.session.effects.AspectSettingsController
import app.session.effects.MusicEffectsController
import app.session.CameraSessionType
import app.ui.BaseInsetsFragment
import app.ui.Event
import app.video.EditorScreen
import app.video.VideoRangeList
import app.video.VideoRecordRange
import app.video.containsPipRange
import app.video.toRecordRange
import app.video.isCameraType
import app.video.isDraftsScreen
import editor.EditorFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.draft2.DraftManager
import app.draft2.EditorMode
import app.draft2.FileProvider
import app.draft2.SessionData
import app.draft2.TrackData
import java.util.Stack
import java.util.UUID

class SessionManager(
    private val cameraSessionHelper: SlideSource,
    private val sessionParamsProvider: FileProvider,
    private val editorSessionProvider: MusicEffectsController,
    private val videoTrimmerSessionProvider: AspectSettingsController,
    private val cameraSessionProvider: FileStorage,
    private val editorSessionHelper: EditorSession,
    private val context: Context,
    private val draftManager: DraftManager,
) {
    /**
     * Holds the latest restored state, and each restore replaces it with a new Event.
     */
    private val sessionStore: MutableLiveData<Event<DraftSessionState>> = MutableLiveData()
    private val coroutineScope = CoroutineScope(CoroutineDispatchers.main)
    /**
     * Starts as the default screen. loadLastSession replaces it asynchronously, and saveEntryPoint
     * replaces it at once, so isSessionEditable reports the default until one of them has set it.
     */
    private var entryPoint: EditorScreen = EditorScreen.getDefault()

    /**
     * Unlike saveEntryPoint, this writes the entry point before returning.
     */
    fun resetToDrafts() {
        entryPoint = EditorScreen.DRAFTS
        SessionJsonSerializer.writeEntryPoint(sessionParamsProvider.file, entryPoint.toString())
        editorSessionProvider.execute()
    }

    fun addCameraTrackToMusicEffects(videos: List<VideoDetails>, musicTrack: TrackData?) {
        // Without a track nothing is launched or written.
        val track = musicTrack ?: return

        coroutineScope.launch {
            SessionJsonSerializer.writeMusicEffectsFrom(sessionParamsProvider.file) {
                // All clips share one music range: clips of 2000 and 3000 ms give a single 5000 ms
                // range that starts at timeline 0 and at fromMs in the source.
                val totalDurationUs = videos.sumOf { videoDetails -> videoDetails.durationMs }

                val musicRange = editorSessionHelper.createTrackRange(
                    trackData = track,
                    startOffsetMs = 0L,
                    startOffsetMsOnSource = track.fromMs,
                    durationMs = totalDurationUs,
                    trackOffset = 0L
                )

                MusicEffectParamsMapper.toParams(listOf(musicRange))
            }
        }
    }

    fun addTrimmedCameraTrackToMusicEffects(recordRanges: List<VideoRecordRange>, musicTrack: TrackData?) {
        coroutineScope.launch {
            // With a null track, buildMusicRanges returns an empty list, so an empty effect list
            // is still written.
            SessionJsonSerializer.writeMusicEffectsFrom(sessionParamsProvider.file) {
                MusicEffectParamsMapper.toParams(buildMusicRanges(recordRanges, musicTrack).createEffects())
            }
        }
    }

    fun getSessionState(): LiveData<Event<DraftSessionState>> {
        return sessionStore
    }

    fun isSessionEditable(): Boolean {
        return entryPoint.isDraftsScreen
    }

    fun loadLastSession(forceRestore: Boolean, enableRecordingWithoutMask: Boolean) {
        coroutineScope.launch {
            // The entry point must be loaded first because the PiP, drafts and camera checks in
            // buildSessionStack all depend on it.
            entryPoint = loadEntryPoint()
            // buildSessionStack pops every element from the stack it is given.
            val stack = buildSessionStack(cameraSessionHelper.sessionStack, entryPoint, enableRecordingWithoutMask)
            sessionStore.setValue(Event(DraftSessionState(stack, forceRestore, entryPoint)))
        }
    }

    fun saveEntryPoint(entryPoint: EditorScreen) {
        // The field changes at once, while the file write and execute happen later in the
        // coroutine.
        this.entryPoint = entryPoint
        coroutineScope.launch {
            SessionJsonSerializer.writeEntryPoint(sessionParamsProvider.file, entryPoint.toString())
            editorSessionProvider.execute()
        }
    }

    /**
     * Each effect starts in the track where the previous ones end. If the first effect reports
     * effectDurationMs 3000 and the second 2000, their trackOffset values are 0 and 3000, and a
     * third would get 5000.
     */
    private fun List<TrackEffectInfo>.createEffects(): List<EditorMusicEffect> {
        val list = ArrayList<EditorMusicEffect>(size)
        var totalOffset = 0L
        for (range in this) {
            val effect = editorSessionHelper.createTrackRange(
                range.trackData,
                range.startOffsetMs,
                range.startOffsetMsOnSource,
                range.durationMs,
                trackOffset = totalOffset,
            ).also { totalOffset += it.effectDurationMs }
            list.add(effect)
        }
        return list
    }

    /**
     * Example: records camera 3000, camera 2000, non-camera 4000, camera 1000. The second record
     * merges into 0..5000 because the first range ended at timeline 3000. The last record starts
     * at 9000, so it gets 9000..10000 with offset 5000, and the music resumes where it stopped
     * across the non-camera gap.
     */
    private fun buildMusicRanges(
        records: List<VideoRecordRange>,
        audioTrackData: TrackData?,
    ): List<TrackEffectInfo> {
        audioTrackData ?: return emptyList()
        val musicRanges = mutableListOf<MusicRange>()
        // This advances for every record, camera or not, so non-camera records leave gaps that
        // break merging.
        var timelineOffsetMs = 0L
        for (record in records) {
            if (record.isCameraRange()) {
                val last = musicRanges.lastOrNull()
                // Camera ranges that directly follow each other on the timeline share one music range
                val canMerge = last != null && last.range?.last == timelineOffsetMs
                if (canMerge) {
                    val oldRange = last!!.range!!
                    val newRangeEnd = oldRange.last + record.playLengthMs
                    val mergedRange = LongRange(oldRange.first, newRangeEnd)
                    musicRanges[musicRanges.lastIndex] = MusicRange(mergedRange, last.offsetMs)
                } else {
                    // A new range continues the music from the previous offset plus the previous
                    // range's length.
                    val offsetMs = last?.offsetMs ?: 0L
                    val range = LongRange(timelineOffsetMs, timelineOffsetMs + record.playLengthMs)
                    val oldRangeDuration = if (last == null || last.range == null) 0L
                    else last.range.last - last.range.first
                    musicRanges.add(MusicRange(range, offsetMs + oldRangeDuration))
                }
            }
            timelineOffsetMs += record.playLengthMs
        }
        // Each range gets its own random trackId, and each range starts in the source track at
        // fromMs plus the music played by earlier ranges. Durations are last minus first, so
        // 0..3000 lasts 3000.
        return musicRanges.map { (range, offsetMs) ->
            val trackData = audioTrackData.copy(id = UUID.randomUUID())
            val offsetInTimeline = range!!.first
            val durationInSource = audioTrackData.fromMs + offsetMs
            val durationInTimeline = range.last - range.first
            TrackEffectInfo(
                trackData = trackData,
                startOffsetMs = offsetInTimeline,
                startOffsetMsOnSource = durationInSource,
                durationMs = durationInTimeline,
            )
        }
    }

    /**
     * A missing or unrecognized stored value falls back to the default, which is written back to
     * the file.
     */
    private fun loadEntryPoint(): EditorScreen {
        return SessionJsonSerializer.readEntryPoint(sessionParamsProvider.file)?.let(EditorScreen::fromValue)
            ?: EditorScreen.getDefault().also {
                SessionJsonSerializer.writeEntryPoint(sessionParamsProvider.file, it.toString())
                editorSessionProvider.execute()
            }
    }

    /**
     * Records that are no longer accessible are dropped. A session whose files are all gone yields
     * an empty list and therefore no trimmer or editor fragment.
     */
    private fun extractRecordRanges(session: SessionData): List<VideoRecordRange> {
        return session.videoRecords
            .mapNotNull { timeLineItem ->
                timeLineItem.takeIf { item -> item.isAccessible(context) }?.toRecordRange()
            }
    }

    private fun createCameraSession(
        screen: EditorScreen,
        isVideoRecordsEmpty: Boolean,
        isSessionStackEmpty: Boolean,
        musicTrackData: TrackData?,
        enableRecordingWithoutMask: Boolean,
        pipConfig: PipConfig?
    ): BaseInsetsFragment? {
        // && binds tighter than ||. Outside the drafts screen, a camera fragment is built when the
        // session has records. It is also built when the session has none, a later session has
        // already built a fragment, and the entry point is CAMERA.
        // A PiP video builds it too.
        return if (!screen.isDraftsScreen && (!isVideoRecordsEmpty || pipConfig != null || !isSessionStackEmpty && screen == EditorScreen.CAMERA)) {
            // This runs only when a camera fragment is actually built.
            cameraSessionProvider.execute()
            CameraFragment.newInstance(
                musicTrackData,
                pictureInPictureConfig = pipConfig,
                CameraSessionType.RESTORED_SESSION,
                extras = bundleOf("ENABLE_RECORDING_WITHOUT_MASK" to enableRecordingWithoutMask)
            )
        } else {
            null
        }
    }

    private fun createEditorSession(
        recordRanges: List<VideoRecordRange>,
        isDraftsScreen: Boolean,
        enableRecordingWithoutMask: Boolean
    ): BaseInsetsFragment? {
        // With no ranges there is no editor fragment, and the session provider is not executed.
        if (recordRanges.isEmpty()) {
            return null
        }
        editorSessionProvider.execute()

        if (isDraftsScreen) {
            val draft = draftManager.current.value
            draft.parent?.let { parent ->
                // Switches the current draft to the parent to load its session params, then back
                draftManager.setCurrentDraft(parent)
                editorSessionProvider.loadParentParams(sessionParamsProvider.file)
                // Setting the draft back leaves the current draft as it was for later callers.
                draftManager.setCurrentDraft(draft)
            }
        }

        val videoRangeList = VideoRangeList(recordRanges)
        return EditorFragment.newInstance(
            EditorArgs(
                videoRanges = videoRangeList,
                pipApplied = videoRangeList.containsPipRange,
                enableRecordingWithoutMask = enableRecordingWithoutMask
            )
        )
    }

    private fun createTrimmerSession(
        recordRanges: List<VideoRecordRange>,
        audioTrackData:
        TrackData?,
        isSessionStackEmpty: Boolean,
        isDraftsScreen: Boolean,
        enableRecordingWithoutMask: Boolean
    ): BaseInsetsFragment? {
        // On the drafts screen a trimmer is built only if no fragment has been built yet. On other
        // screens, any session with ranges gets one.
        return if (recordRanges.isNotEmpty() && (isSessionStackEmpty || !isDraftsScreen)) {
            videoTrimmerSessionProvider.execute()
            VideoTrimmerFragment.newInstance(
                videos = VideoRangeList(recordRanges),
                trackData = audioTrackData,
                sessionWasRestored = true,
                enableRecordingWithoutMask = enableRecordingWithoutMask
            )
        } else {
            null
        }
    }

    /**
     * A null record or a null type counts as non-camera.
     */
    private fun VideoRecordRange?.isCameraRange(): Boolean {
        return this?.type?.isCameraType == true
    }

    private fun buildSessionStack(
        sessionStack: Stack<SessionData>,
        entryPoint: EditorScreen,
        enableRecordingWithoutMask: Boolean
    ): Stack<BaseInsetsFragment> {
        // Popping takes the input's top first, so order reverses: the session at the bottom of
        // sessionStack ends on top of fragmentStack.
        val fragmentStack = Stack<BaseInsetsFragment>()
        // A PiP session (entry point PIP) holds its PiP video where the trimmer's clips stand: the
        // camera plays it next to its own frames, opening the PiP settings, and no trimmer is built.
        val pipVideo = sessionStack.takeIf { entryPoint == EditorScreen.PIP }
            ?.firstOrNull { it.type == EditorMode.TRIMMER }?.videoRecords?.firstOrNull { !it.pipApplied }?.sourceUri

        while (!sessionStack.isEmpty()) {
            val sessionData = sessionStack.pop()
            val fragment = when (sessionData.type) {
                EditorMode.CAMERA -> {
                    // fragmentStack.isEmpty() is passed as isSessionStackEmpty, which tells
                    // whether an earlier-popped session has already produced a fragment.
                    createCameraSession(
                        entryPoint,
                        sessionData.videoRecords.isEmpty(),
                        fragmentStack.isEmpty(),
                        sessionData.musicTrack,
                        enableRecordingWithoutMask,
                        pipVideo?.let { PipConfig(it, openPipSettings = true) }
                    )
                }
                EditorMode.TRIMMER -> if (pipVideo != null) null else {
                    createTrimmerSession(
                        extractRecordRanges(sessionData),
                        sessionData.musicTrack,
                        fragmentStack.isEmpty(),
                        entryPoint.isDraftsScreen,
                        enableRecordingWithoutMask
                    )
                }
                EditorMode.EDITOR -> {
                    createEditorSession(extractRecordRanges(sessionData), entryPoint.isDraftsScreen, enableRecordingWithoutMask)
                }
            }
            // Sessions that build no fragment are skipped, so the emptiness checks above count
            // only built fragments.
            fragment?.let(fragmentStack::push)
        }

        return fragmentStack
    }
}
