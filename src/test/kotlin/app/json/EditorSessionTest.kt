package app.json

import app.camera.di.CameraModuleHolder
import app.core.di.CoreModuleHolder
import app.delivery.di.DeliveryAppModule
import app.di2.Effect2
import app.garnerex.di.GarneRexDi
import app.misc.di.MiscModuleHolder
import app.video.EditorScreen
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.data.EditorAspectSettings
import di.EffectsModuleHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditorSessionTest {

    private val koin = startKoin {
        androidContext(RuntimeEnvironment.getApplication())
        allowOverride(true)
        modules(
            CoreModuleHolder().module, CameraModuleHolder().module, GarneRexDi().module, MiscModuleHolder().module,
            EffectsModuleHolder().module, DeliveryAppModule().module, Effect2().module,
        )
    }.koin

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
        assertEquals(EditorAspectSettings._4_3, koin.get<EditorSession>().getAspectSettings())
    }
}
