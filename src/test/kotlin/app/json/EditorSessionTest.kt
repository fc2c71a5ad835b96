/*
 * Checks that the editor session from the Koin container started behind the test licence keeps an
 * aspect setting and an entry screen through flushAll. It also checks that a later aspect change
 * can be read through a second lookup of EditorSession. The cast to EditorSessionHelper is what
 * gives access to writeEntryPoint and readEntryPoint.
 */
package app.json

import app.config.startBehindTestLicence
import app.video.EditorScreen
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.data.EditorAspectSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorSessionTest {

    private val koin = startBehindTestLicence()

    @After
    fun stop() = stopKoin()

    @Test
    fun sessionFileKeepsAspectAndEntryPointThroughFlushAll() {
        val session = koin.get<EditorSession>() as EditorSessionHelper
        session.setAspectSettings(EditorAspectSettings.Free(AspectRatio(1.5)))
        session.writeEntryPoint(EditorScreen.EDITOR)
        session.flushAll()
        assertEquals(EditorAspectSettings.Free(AspectRatio(1.5)), session.getAspectSettings())
        assertEquals(EditorScreen.EDITOR, session.readEntryPoint())
        session.setAspectSettings(EditorAspectSettings._4_3)
        // A value set through the first lookup must be read back through a fresh get from the
        // container.
        assertEquals(EditorAspectSettings._4_3, koin.get<EditorSession>().getAspectSettings())
    }
}
