/*
 * Koin dependency module for the video editor. It registers view models, singletons and factories,
 * and each one is built by a private function object that takes the Koin Scope and the
 * ParametersHolder. Every definition pulls its own dependencies from the scope only when it is
 * first resolved, so the order of declarations inside the module does not matter. Singles are
 * created once per Koin instance. Factories build a new object on every lookup. The
 * videoSourceConfig qualifier links the Long produced by DurationDefinition to the
 * MediaStoreSource built in VideoSourceConfigDefinition.
 */
package app.di3

import android.content.Context
import android.net.Uri
import android.renderscript.RenderScript
import android.view.View
import androidx.fragment.app.Fragment
import app.alert.AlertDialogPresenter
import app.alert.DialogHost
import app.aspects.AspectsProvider
import app.blur.BlurEffect
import app.blur.RenderScriptBlur
import app.draft2.DurationFormatter2
import app.draft2.EffectOrderProvider
import app.draft2.EffectsStore
import app.draft2.FlagProvider
import app.draft2.MediaStoreSource
import app.draft2.StringListProvider
import app.editor3.AspectRatioProvider as EditorAspectRatioProvider
import app.editor3.DefaultAspectRatioProvider
import app.editor3.DurationFormatter
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor3.RecordSettingsBuilder
import app.editor3.ThumbCollectorRegistry
import stickers.StickerKeyProvider
import app.effects.media.ImageConverter
import app.effects.media.ImageLoader
import app.effects.media.VibrationPlayer
import app.effects.media.VibratorHaptics
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.events.Events
import app.events.defaultEvents
import app.json.EditorConfig
import app.json.EditorSession
import app.json.GlideImageLoader
import app.json.SessionEffectsAdapter
import app.camera.SlideSource
import app.media2.EnabledFlag
import app.ui.ContentPicker
import app.picker.ui.ActionSource
import app.picker.ui.DefaultActionsProvider
import app.picker.ui.VideoTrimmerViewModel
import app.player.VideoPlayerProvider
import app.session.effects.AspectSettingsController
import app.session.effects.MusicEffectsController
import app.ui2.EffectSorter
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import effects.EffectItem
import effects.EffectRegistry
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import app.draft2.ConnectionMonitor
import app.media2.InternetConnectionManager
import editor.EditorViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

object AppModule {

    /**
     * Qualifier under which the minimum source video duration (a Long) is registered and looked
     * up. Because a plain Long type alone would be ambiguous, both the registration and the
     * MediaStoreSource lookup must use this same qualifier.
     */
    val videoSourceConfig = named("minVideoSourceDuration")

    /**
     * Built once, when the AppModule object is first initialized. Any further direct call to
     * invoke() builds a separate Module instance instead of returning this one.
     */
    val module: Module = invoke()

    @Suppress("RedundantLambdaOrAnonymousObject")
    operator fun invoke() = module {
        // The Koin type comes from the definition's return type, VideoTrimmerViewModel. Every
        // dependency of that view model must be registered somewhere by the time Koin creates it.
        viewModel { EditorViewModelDefinition.invoke(this, it) }
        viewModel<EditorViewModel>(definition = EditorViewModelProvider)
        // androidContext() requires the Koin application to have been started with an Android
        // context. That requirement applies to every definition in this module that calls it.
        single<ConnectionMonitor> { InternetConnectionManager(androidContext()) }
        single { WrappedManagerDefinition.invoke(this, it) }
        // Registered as single, so EditorConfig.minDurationMs is read once, on first resolution.
        single(videoSourceConfig) { DurationDefinition.invoke(this, it) }
        // Depends on the Long registered under videoSourceConfig, so EditorConfig must be
        // resolvable whenever MediaStoreSource is first requested.
        single { VideoSourceConfigDefinition.invoke(this, it) }
        single { ContextProviderDefinition.invoke(this, it) }
        single { ServiceWrapperDefinition2.invoke(this, it) }
        // Declared as a factory, so each lookup runs RenderScript.create again and wraps the new
        // context in its own blur effect.
        factory { RenderScriptDefinition.invoke(this, it) }
        // Declared as a factory, so every lookup gets a new ImageConverter; the resolved
        // collaborators inside it may still be shared singles.
        factory { MediaFactoryDefinition.invoke(this, it) }
        single { DualSourceDefinition.invoke(this, it) }

        single { ImageAdapterDefinition.invoke(this, it) }
        single { ModelDefinition.invoke(this, it) }

        single { FxEffectsListDefinition.invoke(this, it) }

        single { NullCacheDefinition.invoke(this, it) }
        single { EmptyStoreDefinition.invoke(this, it) }
        // Callers must pass a Fragment, View or Context as the first injected parameter, for
        // example get<ImageLoader> { parametersOf(fragment) }, because the definition reads that
        // parameter.
        factory { ImageLoaderDefinition.invoke(this, it) }
        single { ResourceProviderDefinition.invoke(this, it) }
        single { DefaultEventsDefinition.invoke(this, it) }
        single { EmptyTrackerDefinition.invoke(this, it) }
        // Registered without a qualifier. The view model asks for DurationFormatter2 under
        // named("timelineDurationFormatter"), and Koin does not match that qualified lookup to
        // this registration.
        single { PlayerDefinition.invoke(this, it) }
        single { AnalyticsDefinition.invoke(this, it) }
    }

    /**
     * Provide the minimal video source duration from the editor config.
     */
    private object DurationDefinition : (Scope, ParametersHolder) -> Long {
        /**
         * Reads minDurationMs from whichever EditorConfig the scope resolves. Because the
         * definition is a single, later changes to that config are not picked up.
         */
        override fun invoke(p1: Scope, p2: ParametersHolder): Long {
            return p1.get<EditorConfig>().minDurationMs
        }
    }

    /**
     * View model.
     */
    private object EditorViewModelDefinition :
        (Scope, ParametersHolder) -> VideoTrimmerViewModel {

        override fun invoke(
            scope: Scope,
            parameters: ParametersHolder
        ): VideoTrimmerViewModel {
            // Each scope.get throws a Koin resolution error if no matching definition exists, so a
            // missing registration fails at view-model creation rather than later.
            val session = scope.get<EditorSession>()
            // Looked up under a named qualifier. The lambda hands false to the picker's own
            // definition as its first injected parameter.
            val mediaData = scope.get<ContentPicker<List<Uri>, Fragment>>(named("mediaDataProvider")) {
                parametersOf(false)
            }
            val dialogHost = scope.get<DialogHost>()
            val aspectsProvider = scope.get<AspectsProvider>()
            val vibration = scope.get<VibrationPlayer>()
            val durationFormatter = scope.get<DurationFormatter2>(named("timelineDurationFormatter"))
            val player = scope.get<VideoPlayerProvider>()
            // A plain Boolean needs its qualifier to be found. Without
            // named("videoEditorSingleVideoMode"), the lookup would not identify this flag.
            val singleVideoMode = scope.get<Boolean>(named("videoEditorSingleVideoMode"))
            val thumbCollector = scope.get<ThumbCollectorRegistry>()
            val actionSource = scope.get<ActionSource>()
            val effectBoard = scope.get<EditorEffects>()
            val history = scope.get<EditorHistory>()
            val recordSettings = scope.get<RecordSettingsBuilder>()
            // The arguments are positional, so their order must match the VideoTrimmerViewModel
            // constructor, not the order in which they were resolved above. EditorConfig is
            // resolved inline as the last argument.
            return VideoTrimmerViewModel(
                dialogHost,
                durationFormatter,
                session,
                mediaData,
                aspectsProvider,
                vibration,
                player,
                singleVideoMode,
                thumbCollector,
                actionSource,
                effectBoard,
                history,
                recordSettings,
                scope.get<EditorConfig>()
            )
        }
    }

    /**
     * Provide sorted effect lists for the editor.
     */
    private object FxEffectsListDefinition : (Scope, ParametersHolder) -> EditorEffects {

        /**
         * Sort key for transitions: returns each transition's id, which EffectSorter matches
         * against the transition order list.
         */
        object EffectIdSelector : (TransitionEffectProvider<h_2>) -> String {
            override fun invoke(effect: TransitionEffectProvider<h_2>): String {
                return effect.id
            }
        }

        /**
         * Supplies each visual effect's name, read from its string resource through the given
         * Context, to EffectSorter.
         */
        private class EffectNameResolver(private val context: Context) : (EffectItem<h_2>) -> String {
            override fun invoke(effect: EffectItem<h_2>) = context.getString(effect.nameRes)
        }

        /**
         * Visual effects are first filtered by the list from fxEffectsProvider, then sorted
         * against the fxEffectsOrderProvider list. Transitions are sorted only when an order list
         * exists. Speed and equalizer lists are used in the order the registry returns them. Since
         * this is a single, all four lists are built once.
         */
        override fun invoke(p1: Scope, p2: ParametersHolder): EditorEffects {
            val context = p1.androidContext()
            val effects = p1.get<StringListProvider>(named("fxEffectsProvider"))
            val effectList = EffectRegistry.getEnabledEffects(context, effects.provide())
            val orderList = p1.get<EffectOrderProvider>(named("fxEffectsOrderProvider")).provide()
            val sortedEffectList = EffectSorter.sort(
                effectList,
                orderList,
                EffectNameResolver(context)
            )
            val transitionList = EffectRegistry.getTransitionEffects(context)

            val transitionOrderProvider =
                p1.get<EffectOrderProvider>(named("transitionEffectsOrderProvider"))

            // provide() is called twice, once for the emptiness check and once for sorting. If the
            // order list is empty, for example, transitionList is returned unchanged, so registry
            // order is kept.
            val sortedTransitions = if (transitionOrderProvider.provide().isNotEmpty()) EffectSorter.sort(
                transitionList,
                transitionOrderProvider.provide(),
                EffectIdSelector
            ) else transitionList

            val speedList = EffectRegistry.getSpeedEffects(context)
            val eqList = EffectRegistry.getEqualizerEffects(context)
            return EditorEffects(
                visual = sortedEffectList,
                time = speedList,
                equalizer = eqList,
                transitions = sortedTransitions
            )
        }
    }

    /**
     * Provide video item source.
     */
    private object VideoSourceConfigDefinition :
        (Scope, ParametersHolder) -> MediaStoreSource {

        override fun invoke(
            p1: Scope,
            p2: ParametersHolder
        ): MediaStoreSource {
            // Named arguments make the qualified Long go to minSourceVideoDuration. The
            // unqualified p1.get() resolves by the type of the mediaValidationWrapper parameter.
            return MediaStoreSource(
                context = p1.androidContext(),
                minSourceVideoDuration = p1.get(videoSourceConfig),
                mediaValidationWrapper = p1.get()
            )
        }
    }

    /**
     * Provide effects store backed by the editor session.
     */
    private object ImageAdapterDefinition : (Scope, ParametersHolder) -> EffectsStore {
        override fun invoke(p1: Scope, p2: ParametersHolder): EffectsStore {
            // Wraps the EditorSession resolved from the scope. If the session is registered as a
            // single, this store and the view model share that same session object.
            return SessionEffectsAdapter(
                p1.get<EditorSession>()
            )
        }
    }

    /**
     * Provide default editor aspect ratio provider.
     */
    private object NullCacheDefinition : (Scope, ParametersHolder) -> EditorAspectRatioProvider {
        override fun invoke(p1: Scope, p2: ParametersHolder): EditorAspectRatioProvider {
            return DefaultAspectRatioProvider()
        }
    }

    /**
     * Provide image converter.
     */
    private object MediaFactoryDefinition : (Scope, ParametersHolder) -> ImageConverter {
        override fun invoke(p1: Scope, p2: ParametersHolder): ImageConverter {
            // The last p1.get() has no type argument, so Koin resolves it by the type of the
            // constructor's fourth parameter.
            return ImageConverter(
                p1.androidContext(),
                p1.get<MediaSizeResolver>(),
                p1.get<MediaResolutionProvider>(),
                p1.get()
            )
        }
    }

    /**
     * Provide thumbnail collector registry.
     */
    private object ResourceProviderDefinition :
        (Scope, ParametersHolder) -> ThumbCollectorRegistry {
        override fun invoke(p1: Scope, p2: ParametersHolder): ThumbCollectorRegistry {
            // Built once with the application Context from androidContext(), since it is
            // registered as a single.
            return ThumbCollectorRegistry(p1.androidContext())
        }
    }

    /**
     * Provide dialog host.
     */
    private object EmptyStoreDefinition : (Scope, ParametersHolder) -> DialogHost {
        override fun invoke(p1: Scope, p2: ParametersHolder): DialogHost {
            // Takes no dependencies from the scope, and a single registration keeps one presenter
            // for the whole Koin instance.
            return AlertDialogPresenter()
        }
    }

    /**
     * Provide vibration player.
     */
    private object ContextProviderDefinition : (Scope, ParametersHolder) -> VibrationPlayer {
        override fun invoke(p1: Scope, p2: ParametersHolder): VibrationPlayer {
            // Gets the application Context from androidContext() and is shared as a single.
            return VibratorHaptics(p1.androidContext())
        }
    }

    /**
     * Provide sticker key provider.
     */
    private object ServiceWrapperDefinition2 : (Scope, ParametersHolder) -> StickerKeyProvider {
        override fun invoke(p1: Scope, p2: ParametersHolder): StickerKeyProvider {
            // Resolves SlideSource by type from the scope and passes it to the key provider.
            return StickerKeyProvider(p1.get<SlideSource>())
        }
    }

    /**
     * Provide default action source.
     */
    private object EmptyTrackerDefinition : (Scope, ParametersHolder) -> ActionSource {
        override fun invoke(p1: Scope, p2: ParametersHolder): ActionSource {
            // Takes no dependencies from the scope. It is exposed under the ActionSource type that
            // the view model resolves.
            return DefaultActionsProvider()
        }
    }

    /**
     * Provide enabled flag.
     */
    private object AnalyticsDefinition : (Scope, ParametersHolder) -> FlagProvider {
        override fun invoke(p1: Scope, p2: ParametersHolder): FlagProvider {
            // Takes no dependencies from the scope. It is registered under the FlagProvider type.
            return EnabledFlag()
        }
    }

    /**
     * Provide default events.
     */
    private object DefaultEventsDefinition : (Scope, ParametersHolder) -> Events {
        override fun invoke(p1: Scope, p2: ParametersHolder): Events {
            // The Events instance comes from the defaultEvents() function and is created once,
            // because the registration is a single.
            return defaultEvents()
        }
    }

    /**
     * Provide duration formatter.
     */
    private object PlayerDefinition : (Scope, ParametersHolder) -> DurationFormatter2 {
        override fun invoke(p1: Scope, p2: ParametersHolder): DurationFormatter2 {
            return DurationFormatter()
        }
    }

    /**
     * Provide music effects controller.
     */
    private object ModelDefinition : (Scope, ParametersHolder) -> MusicEffectsController {
        override fun invoke(p1: Scope, p2: ParametersHolder): MusicEffectsController {
            // sessionParamsProvider is resolved by the constructor's parameter type, unqualified.
            return MusicEffectsController(
                sessionParamsProvider = p1.get()
            )
        }
    }

    /**
     * Provide aspect settings controller.
     */
    private object DualSourceDefinition : (Scope, ParametersHolder) -> AspectSettingsController {
        override fun invoke(p1: Scope, p2: ParametersHolder): AspectSettingsController {
            // Uses the same unqualified sessionParamsProvider lookup as MusicEffectsController, plus the
            // AspectsProvider from the scope.
            return AspectSettingsController(
                sessionParamsProvider = p1.get(),
                aspectsProvider = p1.get<AspectsProvider>()
            )
        }
    }

    /**
     * Provide Glide image loader for a fragment, view or context.
     */
    private object ImageLoaderDefinition : (Scope, ParametersHolder) -> ImageLoader {
        override fun invoke(p1: Scope, p2: ParametersHolder): ImageLoader {
            // Destructuring takes only the first injected parameter, typed as Any so that the when
            // below can branch on its runtime class.
            val (injectedParam: Any) = p2

            // Fragment, View and Context are separate types, so exactly one branch matches a valid
            // source. Any other value, such as a String, throws IllegalArgumentException at
            // resolution.
            return when (injectedParam) {
                is Fragment -> GlideImageLoader(fragment = injectedParam)
                is View -> GlideImageLoader(view = injectedParam)
                is Context -> GlideImageLoader(context = injectedParam)
                else -> throw IllegalArgumentException("Illegal source for GlideImageLoader")
            }
        }
    }

    /**
     * Provide RenderScript blur.
     */
    private object RenderScriptDefinition : (Scope, ParametersHolder) -> BlurEffect {
        override fun invoke(p1: Scope, p2: ParametersHolder): BlurEffect {
            // Creates a RenderScript context from the application Context each time this factory
            // runs, and hands it to RenderScriptBlur.
            val rs = RenderScript.create(p1.androidContext())
            return RenderScriptBlur(rs)
        }
    }

}
