/*
 * Builds one dependency-injection module that includes AppModule and binds the captions, AutoCut,
 * sticker, draft, timeline, blur and editor-screen dependencies, mostly by handing each type to a
 * definition object. factory bindings build a new instance on every request, single ones keep one
 * shared instance for the container's life, and viewModel ones are scoped to the requesting
 * screen. Several types are bound more than once and are told apart only by a named qualifier, so
 * a lookup has to pass the same name to get the intended instance.
 */
package app.misc.di

import app.blur.BlurSettings
import app.blur.editor.BlurEffectEditorViewModel
import app.di.modules.ProjectViewModelDefinition
import app.di.modules.CompositeFactoryDefinition
import app.di.modules.DefaultSettingsDefinition
import app.di.modules.ConfigStoreDefinition
import app.di.modules.SessionManagerDefinition
import app.media.store.MediaObserver
import app.di.modules.VideoEditorViewModelDefinition
import app.draft.VideoCreationViewModel
import app.timeline.TimelineDataSource
import app.timeline.TimelineSettings
import app.timeline3.SessionManager
import androidx.fragment.app.FragmentActivity
import app.captions3.CaptionGrouper
import app.captions3.CaptionsProcessor
import app.captions3.CaptionsProcessor2
import app.captions3.CaptionsService
import app.captions3.EffectFinder
import app.config.LicenseController
import app.di.modules.CacheDefinition
import app.di.modules.ExportStorageFactory
import app.di.modules.PrepareDataCoroutineDefinition
import app.di.modules.ProcessorFactory
import app.di.modules.RegistryDefinition
import app.di.modules.StateHolderFactory
import app.di.modules.TimelineStateDefinition
import app.di3.AppModule
import app.di3.GiphyRatingDefinition
import app.di3.NetworkedDefinition
import app.di3.ResolvedStringDefinition
import app.giphy.GiphyProvider
import app.json.StickerLoader
import app.di3.DefaultInstanceDefinition
import app.di3.DefaultTimeoutProvider
import app.di3.DelayedTaskViewModelProvider
import app.di3.DelayedTaskViewModelProviderB
import app.di3.DurationProvider
import app.di3.EmptyStateProvider
import app.di3.EmptyStoreDefinition
import app.di3.EnabledAskToSaveProvider
import app.di3.FitScreenHeightProvider
import app.di3.NetworkInterceptorDefinition
import app.di3.PlainDefinition
import app.di3.ServiceWrapperDefinition
import app.di3.SimpleImplDefinition
import app.di3.SortComparatorProvider
import app.draft2.AsyncLoader
import app.draft2.Draft
import app.draft2.ViewFactory
import app.editor3.IndexPicker
import app.editor4.ItemsProvider
import app.effects.media.SaveMode
import app.player.PlayerScaleType
import app.ui.ContentPicker
import app.ui.PopupFactory
import app.video.export.AudioExtractor
import com.fenriro.sdk.core.effects.h_2
import editor.sticker.StickerViewModel
import effects.EffectItem
import interaction.InteractionOnVideoViewModel
import kotlinx.coroutines.Job
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.autocut.AudioUrls
import app.autocut.AutoCutApiProvider
import app.autocut.AutoCutDataSource
import app.autocut.AutoCutParser
import app.autocut.AutoCutRepository
import app.autocut.AutoCutThemesRepository
import app.di3.MainViewModelDefinition
import autocut2.AutoCutViewModel
import org.koin.android.ext.koin.androidContext
import app.captions3.CaptionsLoader
import app.di.modules.DefaultEditorSettings
import app.di.modules.DefaultRendererFactory
import app.di.modules.ExportDefinition
import app.di3.ContextManagerDefinition
import app.di3.DraftOptionsViewModelProvider
import app.di3.ImageEditorViewModelProvider
import app.cover.CoverImageViewModel
import app.di3.QuadServiceDefinition
import app.di3.StaticFactoryDefinition
import app.di3.StaticSingletonDefinition
import app.di3.WrappedInterceptorDefinition
import app.draft2.StringListProvider
import app.drafts.DraftsViewModel
import app.editor3.RecordSettingsBuilder
import app.editor4.ColorProvider
import app.json.QueryProvider
import app.timeline2.EffectsProvider
import settings.EditorSettings

class MiscModuleHolder {
    val module: Module = module {
        // Pulls AppModule's bindings in, so definitions here can resolve types declared there.
        includes(AppModule.module)
        factory<CaptionGrouper>(definition = CacheDefinition.INSTANCE)
        // CaptionsProcessor2 and CaptionsProcessor are separate singles, each built by its own
        // definition.
        single<CaptionsProcessor2>(definition = ExportStorageFactory)
        single<CaptionsProcessor>(definition = TimelineStateDefinition.INSTANCE)
        factory<AudioExtractor>(definition = ServiceWrapperDefinition)
        single<CaptionsService>(definition = NetworkInterceptorDefinition)
        factory<EffectFinder>(definition = RegistryDefinition.INSTANCE)
        factory<AsyncLoader>(definition = ProcessorFactory)
        // createdAtStart builds this Job eagerly when the container starts instead of on first
        // request.
        single<Job>(createdAtStart = true, definition = PrepareDataCoroutineDefinition)
        // Two PopupFactory bindings exist; a lookup without one of these names finds neither.
        factory<PopupFactory>(named("editorBackDialog"), definition = DefaultInstanceDefinition)
        factory<PopupFactory>(named("draftOptionsDialog"), definition = SimpleImplDefinition)
        factory<ViewFactory>(definition = EmptyStateProvider)
        factory<ItemsProvider>(definition = EmptyStoreDefinition)
        factory<IndexPicker>(definition = PlainDefinition)
        // Koin keys bindings by class and qualifier, so this one answers any unnamed Comparator
        // lookup whatever its type arguments.
        factory<Comparator<EffectItem<h_2>>?>(definition = SortComparatorProvider)
        // Each viewModel binding is created per requesting owner and outlives that owner's
        // configuration changes.
        viewModel<StickerViewModel>(definition = DelayedTaskViewModelProvider)
        viewModel<InteractionOnVideoViewModel>(definition = DelayedTaskViewModelProviderB)
        // Two Long singles: this one only under taskDelayMs, the next one unnamed, which is what a
        // plain Long lookup returns.
        single<Long>(named("taskDelayMs"), definition = DefaultTimeoutProvider)
        single<Long>(definition = DurationProvider)
        // Resolved only under editorVideoScaleType; no unnamed PlayerScaleType is bound here.
        single<PlayerScaleType>(named("editorVideoScaleType"), definition = FitScreenHeightProvider)
        single<SaveMode>(definition = EnabledAskToSaveProvider)
        // single evaluates this once, on first lookup, so a later change to the license's AutoCut
        // support is not seen.
        single<Boolean>(named("autoCutConfigured")) { LicenseController.license.supportsAutoCut }
        // Type arguments are not part of the binding key, so the name is what separates this
        // ContentPicker from other ContentPicker bindings.
        factory<ContentPicker<Draft, FragmentActivity>>(named("draftsContentProvider"), definition = StateHolderFactory)
        single<CaptionsLoader>(definition = WrappedInterceptorDefinition)
        single<AutoCutRepository>(definition = QuadServiceDefinition)
        viewModel<AutoCutViewModel>(definition = MainViewModelDefinition)
        // The three constructor arguments are resolved by their parameter types from this
        // container.
        single { AutoCutThemesRepository(get(), get(), get()) }
        // A new parser on every request.
        factory { AutoCutParser() }
        // androidContext needs the container started with an Android context, or this lookup
        // fails.
        single { AutoCutDataSource(androidContext(), get(), get()) }
        // The single holds the API object returned by provideAutoCutApi, built with the
        // interceptor bound under networkAvailabilityInterceptor; the provider itself is not kept.
        single { AutoCutApiProvider(get(named("networkAvailabilityInterceptor"))).provideAutoCutApi() }
        // The AutoCut server's addresses: a setting, this machine by default (stubs/replacement/autocut).
        single { AudioUrls("http://localhost:8092/audio_data.zip", "http://localhost:8092/tracks") }
        factory<QueryProvider>(definition = StaticFactoryDefinition)
        single<ColorProvider>(definition = StaticSingletonDefinition)
        factory<RecordSettingsBuilder>(definition = ContextManagerDefinition)
        factory<EffectsProvider>(definition = ExportDefinition.INSTANCE)
        single<StringListProvider>(named("fxEffectsProvider"), definition = DefaultRendererFactory)
        factory<EditorSettings>(definition = DefaultEditorSettings)
        // A fresh TimelineSettings on every request.
        factory<TimelineSettings> { TimelineSettings() }
        factory<TimelineDataSource>(definition = CompositeFactoryDefinition.INSTANCE)
        factory<BlurSettings>(definition = DefaultSettingsDefinition.INSTANCE)
        viewModel<BlurEffectEditorViewModel>(definition = ProjectViewModelDefinition.INSTANCE)
        // The only unnamed String binding; the giphyRating and giphyBaseUrl strings need their
        // names.
        single<String>(definition = ResolvedStringDefinition)
        single<GiphyProvider>(definition = NetworkedDefinition)
        single<String>(named("giphyRating")) { "g" }
        // The sticker catalogue's address: this machine by default, the port stubs/stickers serves it on; a host points it elsewhere.
        single<String>(named("giphyBaseUrl")) { "http://localhost:8088/" }
        factory<StickerLoader>(definition = GiphyRatingDefinition)
        viewModel<DraftsViewModel>(definition = DraftOptionsViewModelProvider)
        single<SessionManager>(definition = SessionManagerDefinition)
        // factory gives a new observer on each lookup, so register and unregister must be called
        // on the same instance.
        factory<MediaObserver>(definition = ConfigStoreDefinition.INSTANCE)
        viewModel<VideoCreationViewModel>(definition = VideoEditorViewModelDefinition)
        viewModel<CoverImageViewModel>(definition = ImageEditorViewModelProvider)
    }
}
