/*
 * Declares one Koin module that binds editor, export, camera, codec, retry, music picker and AR
 * effect types to concrete values. Each binding is a stateless singleton Function2 object that
 * Koin invokes with the resolving Scope. ModuleDefinitions registers each one as a single, which
 * caches one instance per container, or as a factory, which builds a new instance per lookup.
 * Nothing is built until first requested, except ArEffectsRepositoryImpl, which is created when
 * the container starts. Several definitions read their inputs from other bindings through
 * scope.get, so those bindings must be resolvable by the time they run.
 */
package app.di2

import android.net.Uri
import androidx.fragment.app.Fragment
import app.alvevo.repository.ArEffectsRepository
import app.alvevo.repository.ArEffectsRepositoryImpl
import app.alvevo.repository.ArEffectsRepositoryProvider
import app.camera.GarneRexArgs
import app.camera.CameraRenderer
import app.camera.CameraCounter
import app.draft2.TrackData
import app.editor3.ExtensionMode
import app.di.modules.CameraEffectsEventMapperDefinition
import app.effects.media.AspectRatioProvider
import analytics.AnalyticsTracker
import app.export.MediaExporter
import app.export.bundle.ExportBundleProvider
import app.export3.DefaultErrorParser
import app.export3.EmptyPublishManager
import app.export3.ErrorParser
import app.export3.ExportFlowManager
import app.export3.ExportManager
import app.export3.ExportParamsFactory
import app.export3.PublishManager
import app.exportkit.BitmapProvider
import app.exportkit.ExportSettings
import app.json.EditorConfig
import app.json.EditorSession
import app.media.CodecConfig
import app.retry.RetryPolicy
import app.ui.ContentPicker
import audio.browser.GarneRexLauncher
import com.fenriro.sdk.core.AspectRatio
import gallery.SurfaceRenderer
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Application DI module.
 *
 * Wires editor, export, camera, retry, timing, codec, and AR effect services into one container.
 */
internal class Effect2 {
    /**
     * The module builder calls invoke once with the Module under construction. The nested objects
     * hold no state, so one instance of each serves every resolution.
     */
    private object ModuleDefinitions : Function1<Module, Unit> {
        private object DefaultTimingDefinition : Function2<Scope, ParametersHolder, CameraCounter> {
            /**
             * Provides CameraCounter.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): CameraCounter {
                // Registered as a factory, so each CameraCounter lookup gets a new DefaultTimings.
                return DefaultTimings()
            }
        }

        private object AspectRatioProviderDefinition : Function2<Scope, ParametersHolder, AspectRatioProvider> {
            /**
             * Provides AspectRatioProvider.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): AspectRatioProvider {
                // The provider is a single, but provide builds a new AspectRatio on every call,
                // always with the value 9.0 / 16.0 = 0.5625.
                return object : AspectRatioProvider {
                    override fun provide(): AspectRatio {
                        return AspectRatio(9.0 / 16.0)
                    }
                }
            }
        }

        private object ExportDefinition : Function2<Scope, ParametersHolder, ExportManager> {
            /**
             * Provides ExportManager.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): ExportManager {
                // MediaExporter, EditorSession and the Uri qualified as exportDir are not bound in
                // this module, so some other loaded module must bind them, or get throws the first
                // time ExportManager is requested.
                val mediaExporter = scope.get<MediaExporter>()
                val helper = scope.get<EditorSession>()
                val exportDir = scope.get<Uri>(named("exportDir"))
                val factory = scope.get<ExportBundleProvider>()
                val errorParser = scope.get<ErrorParser>()
                val eventConverter = scope.get<AnalyticsTracker.EventMapper>()
                val publishManager = scope.get<PublishManager>()
                // The error parser, publish manager, bundle provider and event mapper come from
                // singles registered below, so the one ExportManager shares those same instances
                // with any other consumer.
                return ExportFlowManager(mediaExporter, helper, exportDir, true, publishManager, errorParser, factory, eventConverter)
            }
        }

        private object ConfigDefinition : Function2<Scope, ParametersHolder, EditorConfig> {
            /**
             * Provides EditorConfig.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): EditorConfig {
                // 5L * 60L * 1000L = 300,000 ms, five minutes. This is the same figure as
                // maxRecordingDurationMs in GarneRexArgs.
                return EditorConfig(1_500L, 5L * 60L * 1000L, apiKey = "YOUR_API_KEY")
            }
        }

        private object RetryPolicyDefinition : Function2<Scope, ParametersHolder, RetryPolicy> {
            /**
             * Provides RetryPolicy.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): RetryPolicy {
                // Only baseDelayMs is set; every other RetryPolicy parameter keeps its constructor
                // default.
                return RetryPolicy(baseDelayMs = 2_000L)
            }
        }

        private object ExportDirParamsDefinition : Function2<Scope, ParametersHolder, ExportParamsFactory> {
            /**
             * Provides ExportParamsFactory.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): ExportParamsFactory {
                // This definition is registered as a factory, so every ExportParamsFactory lookup
                // re-reads the exportDir Uri and ExportSettings and wraps them in a new
                // ExportDirParamsFactory. It uses the same qualifier as ExportDefinition, so both
                // see one directory binding.
                val exportDir = scope.get<Uri>(named("exportDir"))
                val exportSettings = scope.get<ExportSettings>()
                return ExportDirParamsFactory(exportDir, exportSettings)
            }
        }

        private object ExtendedFeatureDefinition : Function2<Scope, ParametersHolder, ExtensionMode> {
            /**
             * Provides ExtendedFeature.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): ExtensionMode {
                return ExtensionMode.EXTENDED
            }
        }

        private object MusicTrackDefinition : Function2<Scope, ParametersHolder, ContentPicker<TrackData, Fragment>> {
            /**
             * Provides MusicTrackProvider.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): ContentPicker<TrackData, Fragment> {
                return GarneRexLauncher()
            }
        }

        private object AvcProfileDefinition : Function2<Scope, ParametersHolder, CodecConfig> {
            /**
             * Provides AvcProfile.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): CodecConfig {
                // Returns the shared CodecConfig.AVC_PROFILES value, and it is registered as a
                // single, so every consumer gets that same object.
                return CodecConfig.AVC_PROFILES
            }
        }

        private object DefaultSettingsDefinition : Function2<Scope, ParametersHolder, GarneRexArgs> {
            /**
             * Provides GarneRexArgs.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): GarneRexArgs {
                // Only maxRecordingDurationMs is set; the remaining GarneRexArgs fields keep their
                // defaults.
                return GarneRexArgs(maxRecordingDurationMs = 300000L)
            }
        }

        private object EmptyBitmapDefinition : Function2<Scope, ParametersHolder, BitmapProvider> {
            /**
             * Provides EmptyBitmap.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): BitmapProvider {
                // Registered as a factory, so each lookup gets a new EmptyBitmapProvider whose
                // bitmap is null; consumers of BitmapProvider receive no image from this binding.
                return EmptyBitmapProvider()
            }
        }

        private object GeneralSettingsDefinition : Function2<Scope, ParametersHolder, CameraRenderer> {
            /**
             * Provides CameraRenderer.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): CameraRenderer {
                return SurfaceRenderer()
            }
        }

        private object ArEffectsRepositoryDefinition : Function2<Scope, ParametersHolder, ArEffectsRepositoryImpl> {
            /**
             * Provides ArEffectsRepositoryImpl.
             */
            override fun invoke(scope: Scope, params: ParametersHolder): ArEffectsRepositoryImpl {
                // These qualified names must match the ones used where the backend repository and
                // IO dispatcher are declared. Because this definition is createdAtStart, a missing
                // binding makes container start fail instead of a later lookup.
                val source = scope.get<ArEffectsRepository>(named("backendArEffectsRepository"))
                val dispatcher = scope.get<CoroutineDispatcher>(named("ioDispatcher"))
                return ArEffectsRepositoryImpl(source, dispatcher)
            }
        }

        private object ArEffectsRepositoryProviderDefinition : Function2<Scope, ParametersHolder, ArEffectsRepositoryProvider> {
            override fun invoke(scope: Scope, params: ParametersHolder): ArEffectsRepositoryProvider {
                // Resolves the singleton ArEffectsRepositoryImpl, so the provider exposes the same
                // instance created at start rather than a second repository, typed only as the
                // ArEffectsRepository interface.
                val repository = scope.get<ArEffectsRepositoryImpl>()
                return object : ArEffectsRepositoryProvider {
                    override val arEffectsRepository: ArEffectsRepository = repository
                }
            }
        }

        override fun invoke(module: Module) {
            module.single<GarneRexArgs>(definition = DefaultSettingsDefinition)

            module.single<CodecConfig>(definition = AvcProfileDefinition)

            module.single<ExportManager>(definition = ExportDefinition)
            // The lambda form resolves both constructor arguments from the container by their
            // inferred parameter types.
            module.single { ExportBundleProvider(get(), get()) }
            module.single<ErrorParser> { DefaultErrorParser() }
            module.single<PublishManager> { EmptyPublishManager() }
            module.single<AnalyticsTracker.EventMapper>(definition = CameraEffectsEventMapperDefinition)

            module.factory<ExportParamsFactory>(definition = ExportDirParamsDefinition)

            module.factory<BitmapProvider>(definition = EmptyBitmapDefinition)

            module.factory<CameraCounter>(definition = DefaultTimingDefinition)

            module.single<CameraRenderer>(definition = GeneralSettingsDefinition)

            // Eager creation also runs ArEffectsRepositoryDefinition during startKoin, so its two
            // qualified dependencies must already be registered by a module in the start list.
            module.single<ArEffectsRepositoryImpl>(createdAtStart = true, definition = ArEffectsRepositoryDefinition)

            module.single<ArEffectsRepositoryProvider>(definition = ArEffectsRepositoryProviderDefinition)

            // The binding carries the qualifier musicTrackProvider, so callers must request it
            // with named("musicTrackProvider"); an unqualified ContentPicker lookup does not match
            // it.
            module.single<ContentPicker<TrackData, Fragment>>(named("musicTrackProvider"), definition = MusicTrackDefinition)

            module.single<ExtensionMode>(definition = ExtendedFeatureDefinition)

            module.single<AspectRatioProvider>(definition = AspectRatioProviderDefinition)

            module.single<EditorConfig>(definition = ConfigDefinition)

            module.single<RetryPolicy>(definition = RetryPolicyDefinition)
        }
    }

    /**
     * The false argument sets createdAtStart for the whole module, so definitions stay lazy unless
     * they opt in one by one, as ArEffectsRepositoryImpl does.
     */
    val module: Module = org.koin.dsl.module(false, ModuleDefinitions)
}
