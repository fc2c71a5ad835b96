package app.audio.browser

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import android.media.MediaFormat
import android.net.Uri
import app.draft2.DraftManager
import app.garnerex.device.BrowserItem
import app.res.R
import app.garnerex.device.TallarelApiConfig
import app.media2.InternetConnectionManager
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/** The generated-music replacement (stubs/tallarel/music_server.py) serving [folder] on a free local port. */
class MusicServer(private val folder: File) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://localhost:$port/"
    private var process: Process? = null

    fun start() = apply {
        process = ProcessBuilder("python3", "stubs/tallarel/music_server.py", folder.path, "$port").start()
            .also { check(it.inputStream.bufferedReader().readLine() == "port $port") }
    }

    /** The host's part: the program's setting points the service at this server. */
    fun pointProgramHere() = loadKoinModules(module { single { TallarelApiConfig(baseUrl = url) } })

    override fun close() {
        process?.destroy()
        process?.waitFor()
    }
}

/** A mono 16-bit PCM WAV of a tone, [seconds] long. */
fun writeWav(file: File, seconds: Int, rate: Int = 8_000): File = file.apply {
    parentFile.mkdirs()
    val samples = rate * seconds
    RandomAccessFile(this, "rw").use { out ->
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt ")
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.writeBytes("data"); int(samples * 2)
        for (i in 0 until samples) short((8_000 * sin(2 * Math.PI * 440 * i / rate)).toInt())
    }
}

/** The system reports a network with internet to the program's connection listeners; the probe (a setting) asks [probeUrl]. */
fun connectNetwork(application: Application, probeUrl: String) {
    InternetConnectionManager.InternetChecker.probeUrl = probeUrl
    val manager = application.getSystemService(ConnectivityManager::class.java)
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
}

/** A finger's touch (down, then up) on the middle of this view, which a person can press only while it is shown and enabled. */
fun View.touch() {
    assertTrue("$this shown and enabled", isShown && isEnabled)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, width / 2f, height / 2f, 0)) }
}

/** Runs the main looper (advancing its clock) until [done] holds. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        Thread.sleep(10)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }
}

/** The music browser sheet's rows. */
val DialogFragment.browserList: RecyclerView get() = dialog!!.findViewById(R.id.garneRexTrackList)

fun DialogFragment.browserTitles() = ((browserList.adapter as ConcatAdapter).adapters.first() as TrackAdapter).currentList.map {
    when (it) {
        is BrowserItem.Category2 -> it.trackCategory.title
        is BrowserItem.Track -> it.durationTrackData.title
    }
}

/** Waits until the browser lists [title] and returns its row, scrolled into view. */
fun DialogFragment.browserRow(title: String): View {
    waitUntil("row $title") { title in browserTitles() }
    val index = browserTitles().indexOf(title)
    browserList.scrollToPosition(index)
    waitUntil("row $title laid out") { browserList.findViewHolderForAdapterPosition(index) != null }
    return browserList.findViewHolderForAdapterPosition(index)!!.itemView
}

/** The generated track [name] as the program downloads it (a 3 s WAV), as the platform's media extractor reads it. */
fun downloadedTrack(application: Application, name: String): File {
    val file = File(GlobalContext.get().get<DraftManager>().getStorage().maskFile, "$name.wav")
    val format = MediaFormat.createAudioFormat("audio/raw", 8_000, 1).apply { setLong(MediaFormat.KEY_DURATION, 3_000_000) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, ByteArray(0))
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(application, Uri.fromFile(file), null), format, ByteArray(0))
    return file
}
