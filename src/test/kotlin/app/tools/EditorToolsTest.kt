/*
 * Drives the editor's object tools under Robolectric: text, stickers, interactions, cover and blur
 * masks. openEditor has to run first in each test, because it starts the Koin container the test
 * later reads. It can also point the catalogue URL at a local sticker server, reports Wi-Fi,
 * writes a one-clip session on the EDITOR entry point and starts VideoCreationActivity. The tests
 * act through views, board callbacks and view models. They check the view model's objects, the
 * EditorHistory stacks the preview draws from, and the effects written to the session file, read
 * back by savedObjects.
 */
package app.tools

import android.content.Intent
import android.net.Uri
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.config.reportPlayerStarted
import app.config.startBehindTestLicence
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.EditorSessionHelper
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import editor.EditorFragment
import files.requiredPermissions
import android.os.Looper
import android.view.MotionEvent
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.editor.RoundedBackgroundSpan
import com.fenriro.sdk.veui.ui.widget.CheckableColorView
import androidx.fragment.app.FragmentActivity
import app.editor.text.TextEditorFragment2
import app.fennenor.FenneNorEditorFragment
import app.json.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import editor.EditorViewModel
import androidx.recyclerview.widget.RecyclerView
import editor.sticker.StickersFragment
import interaction.InteractionBottomSheet
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.app.Activity
import android.graphics.Bitmap
import androidx.fragment.app.DialogFragment
import androidx.core.view.children
import androidx.core.view.isVisible
import app.blur.editor.ShapeSelectionHandler
import app.blur.editor.BlurEffectEditorFragment
import app.blur.editor.BlurEffectEditorViewModel
import app.buttons.ButtonItem
import app.cover.ExtendedCoverImageFragment
import app.editor3.EditorHistory
import com.fenriro.sdk.core.effects.n_2
import com.fenriro.sdk.effects.ve.`object`.BitmapEffect
import app.gl.Viewport
import app.player.VideoPlayer
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.ThumbnailPickerView
import kotlin.reflect.KClass
import android.widget.TextView
import org.junit.After
import stickers.StickerServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.concurrent.TimeUnit
import veui.R
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The object tools' host the editor opened (text editor, stickers, interactions, captions). */
fun FragmentActivity.fenneNorEditor() =
    supportFragmentManager.findFragmentByTag("FenneNorEditorFragment") as FenneNorEditorFragment

@RunWith(RobolectricTestRunner::class)
class EditorToolsTest {

    private lateinit var koin: Koin

    @After
    fun stop() = stopKoin()

    /**
     * The cast fails if no fragment with the EditorFragment tag is present.
     */
    private fun FragmentActivity.editor() = supportFragmentManager.findFragmentByTag("EditorFragment") as EditorFragment

    /**
     * Koin's getViewModel on the activity, so the view model is scoped to the activity rather than
     * to the fragment.
     */
    private fun EditorFragment.viewModels(): EditorViewModel = requireActivity().getViewModel()

    /** Behind the test licence, a saved editor session of one clip, the activity on EDITOR. */
    private fun openEditor(catalogue: String? = null): Pair<VideoCreationActivity, EditorFragment> {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        koin = startBehindTestLicence()
        // When given, the URL replaces the named catalogue base URL string in the container, so
        // sticker requests go to the local server.
        catalogue?.let { url -> loadKoinModules(module { single(named("giphyBaseUrl")) { url } }) }
        // The device is on Wi-Fi.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // The shadow gives the active network Wi-Fi transport capabilities.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        )
        val video = File(application.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val session = koin.get<EditorSession>() as EditorSessionHelper
        // The session holds one 3000 ms gallery clip without audio and no other tracks.
        session.applyTracks(
            listOf(VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(video), type = RecordingType.GALLERY, pipApplied = false, containsAudio = false)),
            emptyList()
        )
        session.writeEntryPoint(EditorScreen.EDITOR)
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.EDITOR)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        activity.answerAlert(yes = true)
        // The editor fragment is looked up right after the alert is answered.
        return activity to activity.editor()
    }

    /**
     * Runs the tasks due within a second, then anything still queued on the main looper.
     */
    private fun idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun EditorFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads the effects back from the session file and keeps only the SerializableFenneNorParams
     * ones.
     */
    private fun savedObjects(session: EditorSession) =
        SessionJsonSerializer.readEffects(session.file).filterIsInstance<SerializableFenneNorParams>()

    @Test
    fun textIsAddedEditedMovedTimedAndSaved() {
        val (activity, editor) = openEditor()
        val viewModel = editor.viewModels()
        // The Text button opens the object tools' host with a single child, the text editor.
        editor.click(R.id.editorTextBtn)
        var textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText).setText("Hello")
        textEditor.requireView().findViewById<View>(R.id.editorTextFillBtn).performClick()
        textEditor.requireView().findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()
        // The new text holds "Hello" with the fill on, starts at 0, lasts 2000 ms and is in the
        // file straight away.
        val added = viewModel.objectEffects.value!!.single() as FenneNor.TextEffect
        assertEquals("Hello", added.textParams.text)
        assertTrue(added.textParams.isTextFillBackground)
        assertEquals(0L, added.startOnTimelineMs)
        assertEquals(2000L, added.effectDurationMs)
        assertEquals(listOf("Hello"), savedObjects(koin.get()).map { (it as SerializableFenneNorParams.Text).textParams.text })
        // Done closes the object tools' host.
        assertNull(activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment"))

        // Selecting the placed text through the overlay's callback reopens the text editor with
        // its text.
        val board = activity.editor().requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).boardCallback!!
        board.onEffectSelected(added)
        idle()
        textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        val input = textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText)
        assertEquals("Hello", input.text.toString())
        input.setText("Hello again")
        textEditor.requireView().findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()
        val edited = viewModel.objectEffects.value!!.single() as FenneNor.TextEffect
        // The uuid is unchanged, so the edit replaced the effect instead of adding a second one.
        assertEquals(added.uuid, edited.uuid)
        assertEquals("Hello again", edited.textParams.text)
        // The preview draws the edited text alone, not the old one beside it.
        val drawn = koin.get<EditorHistory>().stacks.visualStack.single().drawable as BitmapEffect
        assertEquals(added.uuid.uuid to edited.bitmap, drawn.uuid to drawn.bitmap)

        // The text is moved to 10, 20 with its width and height kept and the last two values set
        // to 1.5 and 30.
        val moved = FenneNorCoordinatesParams(10f, 20f, edited.coordinates.width, edited.coordinates.height, 1.5f, 30f)
        activity.editor().requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).boardCallback!!.onEffectReleased(edited, moved)
        idle()
        // It is drawn where it was moved to: its quad, scaled and turned about its centre, keeps that centre.
        val quad = (drawn.renderParamsProvider as n_2).a()
        assertEquals(10f + moved.width / 2, (0..3).map { quad[2 * it] }.average().toFloat(), 0.01f)
        assertEquals(20f + moved.height / 2, (0..3).map { quad[2 * it + 1] }.average().toFloat(), 0.01f)
        // The file holds the edited text with the moved coordinates and still 2000 ms.
        val saved = savedObjects(koin.get()).single() as SerializableFenneNorParams.Text
        assertEquals("Hello again", saved.textParams.text)
        assertEquals(moved, saved.coordinates)
        assertEquals(2000L, saved.effectDurationMs)
    }

    @Test
    fun theFieldsBoxIsThePickedColourAndNoneWithTheFillOff() {
        val (activity, editor) = openEditor()
        editor.click(R.id.editorTextBtn)
        val textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        val input = textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText).apply { setText("Hello") }
        // Fill is pressed, then Cancel, then the fourth swatch of the colour list.
        textEditor.requireView().findViewById<View>(R.id.editorTextFillBtn).press()
        textEditor.requireView().findViewById<View>(R.id.editorTextCancelBtn).press()
        val swatch = textEditor.requireView().findViewById<RecyclerView>(R.id.editorTextColorsList).getChildAt(3) as CheckableColorView
        swatch.press()
        // The colour each box behind the field's text paints with.
        fun boxes() = input.text.getSpans(0, input.length(), RoundedBackgroundSpan::class.java).map { span ->
            var painted = 0
            // Each span draws its background onto a Canvas whose drawPath records the paint
            // colour. The value kept is the colour of the last path drawn, or 0 if none was drawn.
            span.drawBackground(object : Canvas() {
                override fun drawPath(path: Path, paint: Paint) { painted = paint.color }
            }, Paint(), 0, input.width, 0, 0, input.height, input.text, 0, input.length(), 0)
            painted
        }
        // With the fill on there is one box, painted in the swatch's colour.
        assertEquals(listOf(swatch.color), boxes())
        textEditor.requireView().findViewById<View>(R.id.editorTextFillBtn).press()
        // With the fill pressed off there are no background spans at all.
        assertEquals(emptyList<Int>(), boxes())
    }

    /** A touch on this view, and what it starts run. */
    private fun View.press() {
        touch()
        idle()
    }

    /** "Hello" typed in the text editor the Text button opens, and placed on the board with Done. */
    private fun placeAText(activity: VideoCreationActivity, editor: EditorFragment) {
        editor.click(R.id.editorTextBtn)
        val textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText).setText("Hello")
        textEditor.requireView().findViewById<View>(R.id.editorTextDoneBtn).performClick()
        idle()
    }

    @Test
    fun backWithATextOnTheBoardAsksToSave() {
        val (activity, editor) = openEditor()
        placeAText(activity, editor)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The save question after Back is the latest popup window, and it is showing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true)
    }

    @Test
    fun removingOneTextFromTheBoardKeepsTheOthersInTheSession() {
        val (activity, editor) = openEditor()
        // Two texts are placed one after another, each through its own opening of the text editor.
        for (text in listOf("Kept", "Removed")) {
            editor.click(R.id.editorTextBtn)
            val textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
            textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText).setText(text)
            textEditor.requireView().findViewById<View>(R.id.editorTextDoneBtn).performClick()
            idle()
        }
        val removed = editor.viewModels().objectEffects.value!!.single { (it as FenneNor.TextEffect).textParams.text == "Removed" }
        // Removing through the overlay callback drops the text from the view model and from the
        // saved file.
        editor.requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView).boardCallback!!.onEffectRemoved(removed)
        idle()
        assertEquals(listOf("Kept"), savedObjects(koin.get()).map { (it as SerializableFenneNorParams.Text).textParams.text })
        // The preview and the export draw the kept one only.
        val kept = editor.viewModels().objectEffects.value!!.single().uuid.uuid
        assertEquals(listOf(kept), koin.get<EditorHistory>().stacks.visualStack.map { it.uuid })
        // Next fills the export parameters, and the player's visual stack there holds the same
        // single uuid.
        editor.click(R.id.editorNextButton)
        assertEquals(listOf(kept), activity.viewModel.exportParamsHolder.player!!.effects.visualStack.map { it.uuid })
    }

    @Test
    fun stickerIsSearchedInTheCataloguePickedPlacedAndSaved() {
        // Another sticker whose title holds the one picked comes first in its search.
        val gifs = File(RuntimeEnvironment.getApplication().cacheDir, "gifs")
        // The GIF folder is copied to the cache, and dog.gif is copied again as bobcat.gif, so a
        // search for cat matches two titles.
        File("stubs/stickers/gifs").copyRecursively(gifs, true)
        File(gifs, "dog.gif").copyTo(File(gifs, "bobcat.gif"), true)
        // The server listens on a free port and serves that folder; use closes it when the block
        // ends.
        StickerServer(0, gifs).use { server ->
            val (activity, editor) = openEditor(server.baseUrl())
            editor.click(R.id.editorStickersBtn)
            val sheet = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("StickersFragment") as StickersFragment
            val grid = sheet.requireView().findViewById<RecyclerView>(R.id.stickersRecyclerView)
            sheet.requireView().findViewById<EditText>(R.id.editorSearchTextView).setText("cat")
            // The wait lasts until there are three results and the item at position 1 has its GIF
            // loaded, shown by the tag being set.
            waitUntil("three stickers") { grid.adapter?.itemCount == 3 && grid.findViewHolderForAdapterPosition(1)?.itemView?.getTag(R.id.gifDrawableTag) != null }
            grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            idle()
            val sticker = editor.viewModels().objectEffects.value!!.single() as FenneNor.StickerEffect
            assertEquals("cat", sticker.title)
            // The picked sticker is titled cat, and its hi-res URL is the server's base URL plus
            // gifs/cat.gif.
            assertEquals(server.baseUrl() + "gifs/cat.gif", sticker.hiResUrl)
            // The hi-res GIF fetched over the placed one (the preview, the export and a restore read it) is its own.
            waitUntil("the hi-res GIF") { editor.viewModels().applyingEffectId.value == sticker.uuid }
            assertArrayEquals(File(gifs, "cat.gif").readBytes(), File(sticker.uri.path!!).readBytes())
            assertNull(activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment"))
            val saved = savedObjects(koin.get()).single() as SerializableFenneNorParams.Sticker
            assertEquals(sticker.uri, saved.uri)
            assertEquals(sticker.coordinates, saved.coordinates)
        }
    }

    @Test
    fun stickerSheetShowsNoStickersWhenNothingMatchesAndNoConnectionWhenTheCatalogueIsDown() {
        // This server is closed partway through the test, so it is not wrapped in use.
        val server = StickerServer(0, File("stubs/stickers/gifs"))
        val (activity, editor) = openEditor(server.baseUrl())
        editor.click(R.id.editorStickersBtn)
        val sheet = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("StickersFragment") as StickersFragment
        val search = sheet.requireView().findViewById<EditText>(R.id.editorSearchTextView)
        // The search for zebra matches nothing.
        search.setText("zebra")
        val empty = sheet.requireView().findViewById<TextView>(R.id.editorStickersNoStickers)
        waitUntil("no stickers") { empty.isVisible }
        // The config still holds the placeholder key, so the sheet says why.
        assertEquals(activity.getString(R.string.ba2si_stickers_fragment_emtpy_gif_key), empty.text.toString())
        // With the server closed, the next search shows the no-connection panel and leaves the
        // grid empty.
        server.close()
        search.setText("cat")
        waitUntil("the no-connection panel") { sheet.requireView().findViewById<View>(R.id.editorStickersNoConnection).isVisible }
        assertEquals(0, sheet.requireView().findViewById<RecyclerView>(R.id.stickersRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun interactionIsChosenAndPlacedOnTheBoard() {
        val (activity, editor) = openEditor()
        editor.click(R.id.editorInteractionsBtn)
        val sheet = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("InteractionBottomSheet") as InteractionBottomSheet
        val kinds = sheet.requireView().findViewById<RecyclerView>(R.id.editorInteractionsRecyclerView)
        // Four kinds are offered, and the first is tapped once its holder is bound.
        assertEquals(4, kinds.adapter!!.itemCount)
        waitUntil("the interaction kinds") { kinds.findViewHolderForAdapterPosition(0) != null }
        kinds.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // Choosing a kind closes the host and places one interaction at 0 with a bitmap larger
        // than 1×1.
        assertNull(activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment"))
        val poll = activity.editor().viewModels().objectEffects.value!!.single() as FenneNor.InteractionEffect
        assertTrue(poll.bitmap.width > 1 && poll.bitmap.height > 1)
        assertEquals(0L, poll.startOnTimelineMs)
        // It marks Interactions, not Text.
        assertTrue(activity.editor().requireView().findViewById<View>(R.id.editorInteractionsBtn).isActivated)
        assertFalse(activity.editor().requireView().findViewById<View>(R.id.editorTextBtn).isActivated)
    }

    /** The editor's board, once the preview's player (on the device's GL, which Robolectric lacks) reports the viewport it draws in, the board's, and its position. */
    private fun boardOnThePlayersViewport(activity: VideoCreationActivity, editor: EditorFragment): BoardView {
        // The view model's private playerListener is read by reflection. It is told that the
        // viewport is the board's full size and that the position is 0.
        val board = activity.editor().requireView().findViewById<BoardView>(R.id.editorBoardView)
        (EditorViewModel::class.java.getDeclaredField("playerListener").apply { isAccessible = true }.get(editor.viewModels()) as VideoPlayer.PlayerListener)
            .run { onViewportChanged(Viewport(0, 0, board.width, board.height)); onPlaybackPosition(0) }
        idle()
        return board
    }

    /**
     * Gives the view's centre in screen coordinates: its on-screen origin plus half its width
     * times scaleX and half its height times scaleY.
     */
    private fun View.centre() = IntArray(2).also { getLocationOnScreen(it) }.let { listOf(it[0] + width * scaleX / 2, it[1] + height * scaleY / 2) }

    /** A finger's events at screen points, through the window as a touch comes. */
    private fun VideoCreationActivity.drag(vararg steps: Pair<Int, List<Float>>) = steps.forEach { (action, at) ->
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0))
    }

    @Test
    fun textDroppedOnTheDeleteImageByAFingerIsRemovedOnce() {
        val (activity, editor) = openEditor()
        placeAText(activity, editor)
        val text = activity.editor().requireView().findViewById<View>(R.id.editorTextBtn)
        // The Text button is activated while a text is on the board.
        assertTrue(text.isActivated)
        val board = boardOnThePlayersViewport(activity, editor)
        val trash = board.findViewById<View>(R.id.editorBoardDeleteImage)
        // The text is the board's only child besides the delete image.
        val onText = board.children.single { it !== trash }.centre()
        val onTrash = trash.centre()
        // A finger down on the text, moved onto the delete image and lifted there, at screen points.
        activity.drag(MotionEvent.ACTION_DOWN to onText, MotionEvent.ACTION_MOVE to onTrash, MotionEvent.ACTION_UP to onTrash)
        // A layout is requested and the looper idled, so the board is checked after the drop has
        // been handled.
        board.requestLayout()
        idle()
        // The text is gone both from the view model and from the saved file.
        assertTrue(editor.viewModels().objectEffects.value!!.isEmpty() && savedObjects(koin.get()).isEmpty())
        assertFalse(text.isActivated)
        // Only the delete image is left among the board's children.
        assertEquals(listOf(trash), board.children.toList())
    }

    @Test
    fun textDraggedOverTheDeleteImageAndBackKeepsItsSize() {
        val (activity, editor) = openEditor()
        placeAText(activity, editor)
        val board = boardOnThePlayersViewport(activity, editor)
        val trash = board.findViewById<View>(R.id.editorBoardDeleteImage)
        val text = board.children.single { it !== trash }
        // The scale is taken before the drag. Passing over the delete image and back off it must
        // leave that scale, and the text stays.
        val scale = text.scaleX
        val onText = text.centre()
        // A finger drags the text onto the delete image, back off it, and lifts there.
        activity.drag(MotionEvent.ACTION_DOWN to onText, MotionEvent.ACTION_MOVE to trash.centre(), MotionEvent.ACTION_MOVE to onText, MotionEvent.ACTION_UP to onText)
        idle()
        assertEquals(scale, text.scaleX)
        assertEquals(1, editor.viewModels().objectEffects.value!!.size)
    }

    @Test
    fun aShortTextIsTypedInTheLargestSizeThatFits() {
        val (activity, editor) = openEditor()
        editor.click(R.id.editorTextBtn)
        val textEditor = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        val input = textEditor.requireView().findViewById<EditText>(R.id.editorTextInputText)
        input.setText("Hello")
        idle()
        // The largest entry of editorTextSizes, in sp, is converted to pixels with the display
        // metrics and compared with the typed text's size.
        val largest = activity.resources.getIntArray(R.array.editorTextSizes).max()
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largest.toFloat(), activity.resources.displayMetrics), input.textSize, 0.01f)
    }
    @Test
    fun coverIsTakenFromAFramePositionOrAGalleryPhotoAndKept() {
        val (activity, editor) = openEditor()
        editor.click(R.id.editorCoverBtn)
        idle()
        val cover = activity.supportFragmentManager.findFragmentByTag("ExtendedCoverImageFragment") as ExtendedCoverImageFragment
        val coverView = cover.requireView()
        // A frame position: the player is asked for the frame at the picker's position (the
        // renderer stand-in draws none, so the screen waits for it).
        coverView.findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).actionCallback!!.onPositionChanged(1500)
        // Done after choosing a frame position waits for the player's frame, so the wait dialog
        // shows and Back is taken by the cover screen.
        coverView.findViewById<View>(R.id.extendedCoverImageDoneButton).performClick()
        idle()
        assertTrue(coverView.findViewById<View>(R.id.extendedCoverImageWaitDialog).isVisible)
        assertTrue(cover.handleBackPress())
        // A gallery photo instead.
        val photo = File(activity.cacheDir, "photo.png").apply {
            // An 8×8 PNG is written to the cache as the gallery photo.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picker hands a file the content resolver opens.
        listOf(activity.contentResolver, activity.applicationContext.contentResolver).forEach {
            // Both resolvers get a stream supplier for the photo's URI, so either one can open it.
            shadowOf(it).registerInputStreamSupplier(Uri.fromFile(photo)) { photo.inputStream() }
        }
        val gallery = coverView.findViewById<View>(R.id.extendedCoverImageChooseGalleryButton)
        assertTrue(gallery.isVisible)
        val delete = coverView.findViewById<View>(R.id.extendedCoverImageDeleteCoverButton)
        // Picked, deleted (the frame picker comes back), then picked again.
        repeat(2) { round ->
            gallery.performClick()
            idle()
            // The gallery pick is answered through the intent started for result, with the photo's
            // URI as data.
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            idle()
            assertTrue(delete.isVisible)
            // On the first round the photo is deleted: the delete button hides and the frame
            // picker is enabled again.
            if (round == 0) {
                delete.performClick()
                idle()
                assertFalse(delete.isVisible)
                assertTrue(coverView.findViewById<View>(R.id.extendedCoverImageThumbnailPicker).isEnabled)
            }
        }
        coverView.findViewById<View>(R.id.extendedCoverImageDoneButton).performClick()
        idle()
        // The kept cover's file has the photo's length.
        val kept = activity.viewModel.exportParamsHolder.player!!.sourceUri
        assertEquals(photo.length(), File(kept.path!!).length())
        assertNull(activity.supportFragmentManager.findFragmentByTag("ExtendedCoverImageFragment"))
        // The editor's export takes it as the export's cover.
        editor.click(R.id.editorNextButton)
        // After Next the export parameters still hold the same cover URI.
        assertEquals(kept, activity.viewModel.exportParamsHolder.player!!.sourceUri)
    }

    @Test
    fun blurMasksAreAddedMovedTrimmedSavedRestoredAndCancelled() {
        val (activity, editor) = openEditor()
        editor.click(R.id.editorBlurEffectsBtn)
        var blur = activity.supportFragmentManager.findFragmentByTag("BlurEffectEditorFragment") as BlurEffectEditorFragment
        val history = koin.get<EditorHistory>()
        val actions = blur.requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionsRecyclerView)
        val viewModel = activity.getViewModel<BlurEffectEditorViewModel>()
        // The player is reported as started with 3000, the clip length written by openEditor.
        viewModel.reportPlayerStarted(3000)
        idle()
        actions.clickAction(ShapeSelectionHandler.Rectangle::class)
        val masks = viewModel.getEffectsLive().value!!.filterIsInstance<FenneNor.BlurEffect>()
        assertEquals(1, masks.size)
        // It lasts the editor's 2000 ms minimum, in the preview too.
        assertEquals(2000L, masks[0].effectDurationMs)
        // The preview's copy in EditorHistory also spans endTotal − startTotal = 2000.
        assertEquals(2000, history.findEffect(masks[0].uuid.uuid)!!.run { endTotal - startTotal })
        // Moved on the board and trimmed on the timeline: the preview's copy follows.
        val board = blur.requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).onActionCallback!!
        // The mask is moved on the board to 40, 50 with its size, 1 and 0.
        board.onEffectReleased(masks[0], FenneNorCoordinatesParams(40f, 50f, masks[0].coordinates.width, masks[0].coordinates.height, 1f, 0f))
        // The copy is taken from the live list after the move, so it keeps x 40 and gets start 500
        // and length 1000.
        val trimmed = (viewModel.getEffectsLive().value!!.first { it.uuid == masks[0].uuid } as FenneNor.BlurEffect).copy(startOnTimelineMs = 500, effectDurationMs = 1000)
        viewModel.updateEffect(trimmed)
        idle()
        val preview = history.findEffect(masks[0].uuid.uuid)!!
        // The preview's copy now spans 500 to 500 + 1000 = 1500.
        assertEquals(500, preview.startTotal)
        assertEquals(1500, preview.endTotal)
        // Done saves it; reopened, it is back.
        blur.requireView().findViewById<View>(R.id.playbackControllerDoneButton).performClick()
        idle()
        // Done writes one blur with x 40 and start 500.
        val saved = savedObjects(koin.get()).filterIsInstance<SerializableFenneNorParams.Blur>().single()
        assertEquals(40f, saved.coordinates.x)
        assertEquals(500L, saved.startOnTimelineMs)
        // The editor takes it in: a later panel's Done writes it back with the rest.
        waitUntil("the editor's copy") { activity.editor().viewModels().objectEffects.value.orEmpty().map { it.uuid } == listOf(saved.uuid) }
        activity.editor().click(R.id.editorLutsEffectsBtn)
        activity.editor().requireView().findViewById<PlaybackControllerView>(R.id.editorPlaybackControllerView).callback!!.onDone()
        idle()
        assertEquals(saved.uuid, savedObjects(koin.get()).filterIsInstance<SerializableFenneNorParams.Blur>().single().uuid)
        activity.editor().click(R.id.editorBlurEffectsBtn)
        blur = activity.supportFragmentManager.findFragmentByTag("BlurEffectEditorFragment") as BlurEffectEditorFragment
        // Reopened, the blur editor loads the one saved mask.
        waitUntil("one effect") { viewModel.getEffectsLive().value.orEmpty().size == 1 }
        // Close removes the selected one (selected on the board unless it already is); Cancel asks,
        // and discards the change.
        if (viewModel.getSelectedEffectLive().value == null) {
            blur.requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView).onActionCallback!!
                .onEffectSelected(viewModel.getEffectsLive().value!!.single())
            idle()
        }
        blur.requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionsRecyclerView).clickAction(ShapeSelectionHandler.Close::class)
        // Close leaves no masks in the list.
        assertEquals(0, viewModel.getEffectsLive().value!!.size)
        // A mask added and then cancelled leaves no drawable in the preview.
        blur.requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionsRecyclerView).clickAction(ShapeSelectionHandler.Circle::class)
        val cancelled = viewModel.getEffectsLive().value!!.single().uuid.uuid
        blur.requireView().findViewById<View>(R.id.playbackControllerCancelButton).performClick()
        idle()
        (blur.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment") as DialogFragment)
            .requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        // The dialog's positive button confirms Cancel, and the blur editor closes.
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("BlurEffectEditorFragment"))
        // The file still holds the mask saved earlier. The cancelled circle has no preview
        // drawable, while the saved mask still has one.
        assertEquals(saved.uuid, savedObjects(koin.get()).filterIsInstance<SerializableFenneNorParams.Blur>().single().uuid)
        assertNull(history.findEffect(cancelled))
        assertNotNull(history.findEffect(saved.uuid.uuid))
    }

    /** Clicks the blur editor's action button of [kind] (a button is idle 300 ms after a click). */
    private fun RecyclerView.clickAction(kind: KClass<*>) {
        // Waits for a child whose ButtonItem tag holds an action of that kind, then clicks the
        // first such child.
        waitUntil("the button") { children.any { kind.isInstance((it.tag as? ButtonItem)?.action) } }
        children.first { kind.isInstance((it.tag as? ButtonItem)?.action) }.performClick()
        idle()
    }
}
