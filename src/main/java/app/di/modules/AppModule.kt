/*
 * Declares the app's Koin module, pairing each interface with a factory object of shape (Scope,
 * ParametersHolder) -> T, or with an inline lambda for the AR resource manager. A single binding
 * builds one instance on its first lookup and shares it, a factory binding builds a new one on
 * every lookup, and a viewModel binding supplies instances to ViewModel owners. Several types are
 * registered more than once and are told apart only by a named qualifier, so callers must ask with
 * that exact name. Lookups run when a dependency is requested, so a binding may rely on one
 * declared later in the block.
 */
package app.di.modules

import analytics.AnalyticsTracker
import analytics.ExternalAnalyticsDispatcher
import camera.CameraAREffectHandler as CameraArEffectHandler
import app.alvevo.manager.ArEffectsResourceManager
import app.camera.ArEffectsConfig
import app.camera.CameraContextHolder
import app.camera.SurfaceRenderer
import app.definition.Definition
import app.draft2.CameraEffectsRepository
import app.draft2.DurationFormatter2
import app.draft2.EffectOrderProvider
import app.draft2.StringListProvider
import app.editor3.TimedEffectRenderer
import app.effects.media.ClickGuard
import app.effects.media.EffectProviderFactory
import app.effects.media.MediaSizeProvider
import app.effects2.EditorUtilityManager
import app.export3.BundleProvider as ExportSync
import app.json.EditorArEffectHandler
import app.json.FenneNorHandler
import app.timeline2.EffectSelectionState
import camera.capture.SdkManagerProvider
import music.editor.MusicTrackPlayer
import music.editor.MusicEditorViewModel
import app.di3.PairedServiceDefinition
import app.json.FrameSource
import app.json.DialogCallback
import app.fennenor.FenneNorEditorViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import pip.PipProvider

class AppModule {

    val appModule: Module = module {
        // Resolving Definition yields a FailingDefinition, whose execute throws
        // SocketTimeoutException on every call.
        single<Definition>(definition = StubDefinitionFactory)
        // This unqualified binding shares its factory with fxEffectsOrderProvider below, yet the
        // two singles hold separate instances because the factory builds a new object on each
        // call.
        single<EffectOrderProvider>(definition = DefaultEffectProviderFactory)
        // The qualifier keeps this provider apart from the unqualified EffectOrderProvider
        // binding; both AR handler factories look it up by this exact name.
        single<EffectOrderProvider>(named("maskOrderProvider"), definition = DefaultMaskProviderFactory)
        single<EffectOrderProvider>(named("colorFilterOrderProvider"), definition = DefaultColorProviderFactory)
        // Both transition qualifiers use the same factory, but each one yields its own
        // EmptyStringListProvider instance.
        single<EffectOrderProvider>(named("transitionOrderProvider"), definition = DefaultTransitionProviderFactory)
        single<EffectOrderProvider>(named("fxEffectsOrderProvider"), definition = DefaultEffectProviderFactory)
        single<EffectOrderProvider>(named("transitionEffectsOrderProvider"), definition = DefaultTransitionProviderFactory)
        single<StringListProvider>(definition = DefaultRendererFactory)
        factory<ClickGuard>(definition = DefaultConfigFactory)
        factory<MusicTrackPlayer>(definition = AudioDurationExtractorFactory)
        factory<FrameSource>(definition = PairedServiceDefinition)
        viewModel<MusicEditorViewModel>(definition = EditorViewModelFactory)
        // These two DurationFormatter2 factories differ only by qualifier, so an unqualified
        // lookup of this type matches neither of them.
        factory<DurationFormatter2>(named("timelineDurationFormatter"), definition = ContextServiceFactory)
        factory<DurationFormatter2>(named("musicTrimmerDurationFormatter"), definition = FileFactoryDefinition)
        // This Boolean can be reached only through the videoEditorSingleVideoMode qualifier, and
        // it is recomputed on every lookup.
        factory<Boolean>(named("videoEditorSingleVideoMode"), definition = InverseFlagProvider)
        factory<DialogCallback>(definition = EmptyStateStore)
        factory<MediaSizeProvider>(definition = AudioDurationFactory)
        // There are two TimedEffectRenderer singles, each built once: SoundWaveViewBinder under
        // the music name and DefaultTimedEffectRenderer under the fenneNor name.
        single<TimedEffectRenderer>(named("musicEffectTimelineViewProvider"), definition = EmptyCacheFactory)
        single<TimedEffectRenderer>(named("fenneNorTimelineViewProvider"), definition = DefaultHolderFactory)
        // This single captures the CameraArEffectHandler created at its own first lookup; later
        // lookups of the handler factory build other instances that this repository never sees.
        single<CameraEffectsRepository>(definition = CompositeRepositoryFactory)
        factory<SurfaceRenderer>(definition = DefaultSessionFactory)
        single<ExportSync>(definition = DefaultSyncFactory)
        factory<CameraArEffectHandler>(definition = EffectsProcessorFactory)
        single<EffectProviderFactory>(definition = StorageEffectsFactory)
        single<SdkManagerProvider>(definition = ServiceFactory)
        factory<EditorArEffectHandler>(definition = TimedTaskFactory)
        single<FenneNorHandler>(definition = DefaultRecorderFactory)
        factory<EffectSelectionState>(definition = EffectListFactory)
        single<CameraContextHolder>(definition = ContextAwareFactory)
        single<ExternalAnalyticsDispatcher>(definition = EffectsWrapperFactory)
        // ExternalAnalyticsDispatcher on the line above takes this tracker as its delegate, so
        // that delegate is NoOpAnalyticsTracker.instance.
        single<AnalyticsTracker>(definition = SingletonProviderFactory)
        single<PipProvider>(definition = PlaceholderStoreFactory)
        single<EditorUtilityManager>(definition = DefaultLoaderFactory)
        viewModel<FenneNorEditorViewModel>(definition = EditorViewModelDefinition.INSTANCE)
        // androidContext() throws if startKoin was given no Android context; bind also exposes
        // this single as ArEffectsConfig, so lookups by either type get the same object.
        single { ArEffectsResourceManager(androidContext()) } bind ArEffectsConfig::class
    }
}
