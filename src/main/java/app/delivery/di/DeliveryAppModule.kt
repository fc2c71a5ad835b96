/*
 * Declares a Koin module for exporting and for the bundled AR effects: export format and settings,
 * the export directory, the export task, the media exporter, the export view model, a mask
 * factory, an effects repository and a network interceptor. Singles are built once on first
 * request, factories on every request. Several bindings take arguments with get() from other
 * modules, such as the named ioDispatcher and videoDurationExtractor from CoreModuleHolder, so
 * those modules must be loaded together.
 */
package app.delivery.di

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import app.alvevo.manager.ArEffectsResourceManager
import app.alvevo.AssetEffectsProvider
import app.alvevo.local.LocalEffectDataSource
import app.alvevo.manager.ArEffectsAssetsManager
import app.alvevo.repository.InternalArEffectsRepository
import app.alvevo.repository.ArEffectsRepository
import app.di.modules.DefaultConfigProvider
import app.di.modules.ResolverDefinition
import app.di.modules.ZipModeProvider
import app.draft.ActionHandler
import app.draft.ExternalDraftInterceptor
import app.export2.ExportFormat
import app.exportkit.ExportSettings
import app.effect.EffectSessionProvider
import app.effect.MaskFactory
import app.export.ExportDataProvider
import app.export.ExportTask
import app.export.MediaExporter
import app.di3.ViewModelProviderG
import export.ExportViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import app.media2.CoverPictureSaver
import app.video.export.VideoDecoderFactory
import app.util.ConnectivityInterceptor
import network.ExceptionProvider
import okhttp3.Interceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher

class DeliveryAppModule {
    val module: Module = module {
        single<ExportFormat>(definition = ZipModeProvider)
        factory<ExternalDraftInterceptor>(definition = ResolverDefinition.INSTANCE)
        factory<ActionHandler>(definition = DefaultConfigProvider)
        // Under the app's private files folder; this only builds the Uri and does not create the
        // folder.
        single<Uri>(named("exportDir")) { Uri.fromFile(File(androidContext().filesDir, "export")) }
        single<ExportSettings> { ExportSettings() }
        single<MaskFactory> { EffectSessionProvider(get(), get()) }
        // Its last argument must be the named video duration reader; an unqualified get() would
        // not find it.
        single { ExportTask(VideoDecoderFactory, get(), get(), get(named("videoDurationExtractor"))) }
        viewModel<ExportViewModel>(definition = ViewModelProviderG)
        // The cover is the frame at the start of the first range.
        single<MediaExporter> {
            ExportDataProvider(androidContext(), CoverPictureSaver(get()), 0L, get(), get(), VideoDecoderFactory, get(), get(), get())
        }
        // The bundled masks and LUTs, unpacked from the assets by ArEffectsRepositoryImpl at start.
        single<ArEffectsRepository>(named("backendArEffectsRepository")) {
            // Reads the IO dispatcher by its name once and hands the same dispatcher to both the
            // asset provider and the repository.
            val dispatcher = get<CoroutineDispatcher>(named("ioDispatcher"))
            val assets = AssetEffectsProvider(androidContext(), ArEffectsResourceManager(androidContext()), ArEffectsAssetsManager(), dispatcher)
            InternalArEffectsRepository(LocalEffectDataSource(), assets, dispatcher)
        }
        // No network throws the tree's DownloadException (SocketTimeoutException), which the loaders read as no connection.
        single<Interceptor>(named("networkAvailabilityInterceptor")) {
            // The lambda throws rather than returning, so each call raises a new
            // SocketTimeoutException with the same message.
            ConnectivityInterceptor(
                androidContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
                ExceptionProvider { throw SocketTimeoutException("No network connection") }
            )
        }
    }
}
