/*
 * Keeps the draft list and the current draft in state flows and persists both to a sessions JSON
 * file under the storage root. Each draft gets its own directory named by its creation time. Most
 * calls that change the flows then rewrite that file through saveSessions. Switching drafts
 * refreshes the outgoing draft's cover and duration from its camera session. That session is read
 * by briefly making the draft current, because the session helpers follow the current draft.
 * Same-day numbers are recomputed by creation time whenever drafts are removed or replaced.
 */
package app.timeline3

import android.content.Context
import android.net.Uri
import android.util.Log
import app.camera.SlideSource
import app.draft2.Draft
import app.draft2.DraftManager
import app.draft2.SessionData
import app.draft2.SessionFiles
import app.draft2.SessionStorage
import app.draft2.UriConverter
import app.effects2.CoroutineDispatchers
import app.json.EditorSession
import app.media.VideoDetails
import app.ui2.EffectSorter
import app.ui2.getFilePath
import app.ui2.isSameDay
import app.video.VideoRecordRange
import app.video.export.FFmpegException
import app.video.export.GifMaker
import app.video.sumPlayLengths
import com.fenriro.sdk.core.Rotation
import files.writeByteArray
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Date
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class DraftManagerImpl(
    rootStorageDir: File,
    private val uriHelper: UriConverter,
    private val cameraSessionHelper: Lazy<SlideSource>,
    private val editorSessionHelper: Lazy<EditorSession>,
    private val gifMaker: GifMaker,
    private val context: Context
) : DraftManager {

    /**
     * Created eagerly so that the sessions file and the draft directories have a parent.
     */
    private val sessionsDir: File = File(rootStorageDir, "sessions").apply { mkdirs() }
    /**
     * The file starts empty on first run, which loadSessions treats as unparsable JSON and falls
     * back to an empty object.
     */
    private val sessionsFile: File = File(sessionsDir, "sessions.json").apply {
        if (!exists()) createNewFile()
    }

    private val scope = CoroutineScope(CoroutineDispatchers.io)


    /**
     * Holds a single storage entry keyed by root directory; asking for another root replaces it.
     */
    private var cachedStorage: Pair<File, SessionFiles>? = null

    private val draftsFlow: MutableStateFlow<List<Draft>> = MutableStateFlow(emptyList())
    /**
     * Assigned in init because its first value depends on the loaded sessions. getDraftSession and
     * copy change it briefly, so collectors can see short-lived intermediate values.
     */
    private val currentFlow: MutableStateFlow<Draft>

    /**
     * draftsFlow is initialised above this block, so buildNewDraft can read it here as an empty
     * list.
     */
    init {
        val loaded = loadSessions()
        var autoSave = false
        val (drafts, current) = if (loaded.available.isEmpty()) {
            autoSave = true
            buildNewDraft().let { listOf(it) to it }
        } else {
            loaded.available to loaded.available[loaded.currentIndex]
        }
        draftsFlow.value = drafts
        currentFlow = MutableStateFlow(current)
        // A freshly built draft is written at once so that the next launch finds it.
        if (autoSave) saveSessions()
    }

    override fun deleteDraft(draft: Draft) {
        val selected = current.value
        val mutable = draftsFlow.value.toMutableList()
        mutable.removeAll { it.isSameDraft(draft) }
        // Keeps at least one draft in the list, so current always has something to point at.
        if (mutable.isEmpty()) mutable.add(buildNewDraft())
        EffectSorter.replaceContent(mutable, renumberDrafts(mutable))
        // If the deleted draft was the selected one, the last entry of the renumbered list becomes
        // current.
        currentFlow.value = mutable.firstOrNull { it.isSameDraft(selected) } ?: mutable.last()
        draftsFlow.value = mutable
        saveSessions()
        // The directory is removed only after the new list has been saved.
        draft.dir.deleteRecursively()
    }

    override fun setCurrentDraft(draft: Draft,overwriteCover: Boolean, discardIfEmpty:Boolean) {
        // Switching to the draft that is already current, or to one not in the list, does nothing.
        if (currentFlow.value.isSameDraft(draft)) return
        if (!draftsFlow.value.any { it.isSameDraft(draft) }) return
        val previous = currentFlow.value
        val previousSession = getDraftSession(previous)
        // When requested, an outgoing draft whose latest session has no video records is deleted
        // rather than kept with a refreshed cover and duration.
        if(discardIfEmpty && isSessionEmpty(previousSession)) {
            deleteDraft(previous)
        }else{
            addDraft(
                previous.copy(
                    preview = resolveDraftCover(previousSession,overwriteCover),
                    durationMs = calculateDuration(previousSession)
                )
            )
        }
        // Looked up again because deleteDraft and addDraft replace the list and may renumber its
        // entries.
        val target = draftsFlow.value.firstOrNull { it.isSameDraft(draft) } ?: return
        currentFlow.value = target
        saveSessions()
    }

    /**
     * Only replaces entries that match by isSameDraft; a draft that is not already in the list is
     * not appended.
     */
    override fun addDraft(draft: Draft) {
        val list = draftsFlow.value.map { if (it.isSameDraft(draft)) draft else it }
        val selected = currentFlow.value
        currentFlow.value = list.firstOrNull { it.isSameDraft(selected) } ?: list.last()
        draftsFlow.value = list
        saveSessions()
    }

    /**
     * Builds a fresh draft and appends it without changing current and without saving.
     */
    override fun getCurrentDraft(): Draft = buildNewDraft().also {
        draftsFlow.value = draftsFlow.value + it
    }

    /**
     * The copy records the source as its parent. Its directory is a recursive copy, and
     * copyRecursively is called with overwrite false, so existing target files cause a failure.
     */
    override fun copy(draft: Draft, overwriteCover: Boolean): Draft {
        val newDraft = buildNewDraft(parent = draft)
        draft.dir.copyRecursively(newDraft.dir, false)
        draftsFlow.value = draftsFlow.value + newDraft;
        saveSessions()
        val currentDraft = currentFlow.value
        // The editor session file belongs to the current draft, so switch to the copy to get it
        setCurrentDraft(newDraft)
        val editorSessionFile= editorSessionHelper.value.file.also {
            setCurrentDraft(currentDraft)
        }

        // The editor session stores absolute paths, so the source directory path is swapped for
        // the copy's, matched in its JSON-escaped form.
        val updateData = editorSessionFile.readText()
            .replace(draft.dir.absolutePath.escapeJsonString(),
                newDraft.dir.absolutePath.escapeJsonString())
        editorSessionFile.writeText(updateData)

        // Read back from the list because the setCurrentDraft calls above may have replaced its
        // entry.
        return draftsFlow.value.first { it.isSameDraft(newDraft) }
    }

    override val drafts: StateFlow<List<Draft>>
        get() = draftsFlow.asStateFlow()

    override val current: StateFlow<Draft>
        get() = currentFlow.asStateFlow()

    override fun flush() {
        saveSessions()
    }

    override fun reset() {
        val selected = current.value
        val newDraft = buildNewDraft()
        val mutable = draftsFlow.value.toMutableList()
        mutable.removeAll { it.isSameDraft(selected) }
        mutable.add(newDraft)
        EffectSorter.replaceContent(mutable, renumberDrafts(mutable))
        currentFlow.value = newDraft
        draftsFlow.value = mutable
        saveSessions()
        selected.dir.deleteRecursively()
    }

    override fun getStorage(rootDir: File?): SessionFiles {
        val currentRoot = rootDir ?: current.value.dir
        val cached = cachedStorage
        // Roots are compared by absolute path, so different File objects for the same directory
        // reuse one storage.
        if(cached!= null && cached.first.absolutePath == currentRoot.absolutePath){
            return cached.second
        }
        val newStorage = SessionStorage(
            uriHelper, currentRoot  )
        cachedStorage = currentRoot to newStorage
        return newStorage
    }

    private fun loadSessions(): Drafts{
        val json = try {
            JSONObject(sessionsFile.readText())
        } catch (e: JSONException) {
            Log.w("DraftManager", e)
            JSONObject()
        }
        return Drafts.fromJson(json)
    }

    /**
     * Truncating before writing stops a shorter JSON from leaving bytes of the previous content
     * behind. Write failures are only logged.
     */
    private fun saveSessions()= try {
        val selected = currentFlow.value
        val list = draftsFlow.value
        // This is -1 when the current draft is not in the list.
        val selectedIndex = list.indexOfFirst { it.isSameDraft(selected) }
        val json = Drafts.toJson(Drafts(selectedIndex, list))
        RandomAccessFile(sessionsFile, "rw").use { file ->
            file.setLength(0)
            file.writeByteArray(json.toString().toByteArray())
        }
    } catch (exception: IOException) {
        Log.e("DraftManager", "Can not serialize session", exception)
    }

    /**
     * Uses the first video record of the latest session as the cover source.
     */
    private fun resolveDraftCover(draftSession: Stack<SessionData>,overrideCover:Boolean) : Draft.Preview {
        val firstTrack = getSessionTracks(draftSession).firstOrNull()
        val file = getPreviewFile()
        val genericUri = firstTrack?.sourceUri ?: Uri.EMPTY
        // When the source URI maps to a file path, a GIF of it is generated on the IO scope and
        // the preview points at the shared preview file, which may not be written yet when this
        // returns. Otherwise the source URI itself is the preview. Rotation defaults to ROTATION_0
        // when there are no tracks.
        return genericUri.getFilePath(context)
            ?.takeIf { scope.launch { createGif(it, file, overrideCover) } != null }
            ?.let { Draft.Preview(Uri.fromFile(file),firstTrack?.rotation ?: Rotation.ROTATION_0) }
            ?: Draft.Preview( genericUri, firstTrack?.rotation ?: Rotation.ROTATION_0)
    }

    /**
     * FFmpeg failures are logged and reported as false instead of being thrown.
     */
    private fun createGif(sourcePath: String, file: File, overrideCover:Boolean): Boolean {
        val isSuccess = try {
            gifMaker.makeGif(sourcePath, GifMaker.Params(destFile = file, width = GIF_WIDTH_PX),overrideCover)
        } catch (exception: FFmpegException) {
            Log.e("DraftManager", "Error compressed Native Libs. Look documentation", exception)
            false
        }
        return isSuccess
    }

    /**
     * Uses play lengths only when every track is a recorded range, so an empty track list also
     * takes that branch. Any mixed list sums the tracks' plain durationMs.
     */
    private fun calculateDuration(draftSession: Stack<SessionData>): Long {
        val sessionTracks = getSessionTracks(draftSession)
        if(sessionTracks.all { it is VideoRecordRange }){
            return sessionTracks.filterIsInstance<VideoRecordRange>().sumPlayLengths()
        }
        return sessionTracks.sumOf { it.durationMs }

    }

    /**
     * The creation time in milliseconds names both the directory and the timestamp. The same-day
     * number counts the drafts currently in the list.
     */
    private fun buildNewDraft(parent: Draft?=null): Draft {
        val now = System.currentTimeMillis()
        val otherDrafts = draftsFlow.value
        return Draft(
            sameDayIndex = nextDraftNumber(otherDrafts, now),
            creationTimestampMs = now,
            preview = Draft.Preview.empty(),
            dir = File(sessionsDir, now.toString()),
            durationMs = 0,
            parent = parent
        )
    }


    /**
     * Example: two drafts already created on the same day give 3 for a new one that day, while a
     * draft from another day gives 1.
     */
    private fun nextDraftNumber(drafts: List<Draft>, creationTimestampMs: Long): Int {
        val creationDate = Date(creationTimestampMs)
        val sameDayCount = drafts.count { Date(it.creationTimestampMs) isSameDay creationDate }
        return sameDayCount + 1
    }

    /**
     * Drafts are numbered in creation order against the ones already numbered. For example, three
     * same-day drafts numbered 1, 2, 3 become 1, 2 after the second is removed.
     */
    private fun renumberDrafts(drafts: List<Draft>): List<Draft> =
        drafts.sortedWith { a, b -> compareValues(a.creationTimestampMs,b.creationTimestampMs) }
            .foldIndexed(ArrayList<Draft>(drafts.size)) { index, acc, draft ->
                acc.add(draft.copy(sameDayIndex = nextDraftNumber(acc, draft.creationTimestampMs)))
                acc
            }

    /**
     * Only the top of the stack, the latest session data, is consulted; an empty stack yields no
     * tracks.
     */
    private fun getSessionTracks(draftSession: Stack<SessionData>): List<VideoDetails>{
        return if(!draftSession.isEmpty()) draftSession.peek().videoRecords else emptyList()
    }

    /**
     * A draft counts as empty when it has no session data or its latest entry has no video
     * records.
     */
    private fun isSessionEmpty(draftSession: Stack<SessionData>): Boolean{
        return if(!draftSession.empty()) draftSession.peek().videoRecords.isEmpty() else true
    }

    // The camera session helper reads the session of the current draft, so switch to it temporarily
    private fun getDraftSession(draft: Draft): Stack<SessionData>{
        val selectedDraft = currentFlow.value
        currentFlow.value = draft
        return cameraSessionHelper.value.sessionStack.also {
            currentFlow.value = selectedDraft
        }
    }

    /**
     * Every draft's cover is generated into this one file in the editor cache.
     */
    private fun getPreviewFile(): File{
        return File(editorSessionHelper.value.cacheFile,PREVIEW_FILE_NAME)
    }

    private fun String.escapeJsonString(): String {
        val quoted = JSONObject.quote(this) // Returns quoted string e.g. "/storage/emulated"
        // Remove extra quotes added by JSONObject.quote()
        return quoted.removeSurrounding("\"")
    }

    companion object {
        private const val PREVIEW_FILE_NAME = "draft_preview.gif"
        /**
         * Width passed to GifMaker for draft previews.
         */
        private const val GIF_WIDTH_PX = 360

    }
}
