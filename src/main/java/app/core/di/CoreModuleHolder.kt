/*
 * Declares the core bindings of a Koin dependency graph: dispatchers, media validators and
 * duration readers, draft and storage services, export helpers and device capability providers.
 * Each single is built once, on first request, and then shared; each factory builds a new object
 * for every request. Several bindings share a type and are told apart by named qualifiers, so
 * callers must ask with the same name. Constructors that call get() take their arguments from this
 * same container, so the types they need must be bound here or in another loaded module, whatever
 * the declaration order.
 */
package app.core.di

import app.di.modules.AssetCacheDefinition
import app.di.modules.DefaultHandlerProvider
import app.di.modules.LocalFileStoreFactory
import app.di.modules.MediaSessionFactory
import app.di.modules.MediaStoreAliasDefinition
import app.di.modules.MediaValidatorDefinition
import app.di3.BasicDefinition
import app.di3.CastDefinition
import app.di3.ConfigHolderProvider
import app.di3.FactoryStaticDefinition
import app.di3.NewInstanceDefinition
import app.di3.SingleFromRootProviderB
import app.di3.SingleFromRootProviderC
import app.draft2.AssetCacheStore
import app.draft2.DraftsHelper
import app.draft2.DurationFormatter2
import app.draft2.FileProvider
import app.draft2.FileValidator
import app.draft2.LatestMediaUriSource
import app.draft2.MediaUriValidator
import app.draft2.SessionHolder
import app.draft2.StorageProvider
import app.editor3.DraftNameFormatter
import app.effects2.CoroutineDispatchers
import app.json.PlayerHolder
import app.media.MediaDurationProvider
import app.media3.MediaRepository
import app.slideshow.SlideshowChecker
import com.fenriro.sdk.ve.media.MediaGalleryValidator
import com.fenriro.sdk.ve.media.MediaGalleryValidator2
import kotlinx.coroutines.CoroutineDispatcher
import loading.LoadingScreen
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.camera.SlideSource
import app.di.modules.FileStorageDefinition
import app.media2.ScaleType
import app.media2.VideoDrawParams
import app.di.modules.MediaInfoProvider
import app.di.modules.SourceStrategyFactory
import app.di.modules.VideoDurationExtractorService
import app.di3.CompositeServiceDefinition
import app.di3.SingleFromRootProviderA
import app.draft2.DraftExportTask
import app.draft2.DraftManager
import app.draft2.ResourceCache
import app.export3.DiscardAction
import app.json.EditorSession
import app.draft2.UriConverter
import app.video.export.FFmpegRunner
import app.video.export.GifMaker
import storage.FileStorage
import app.effects2.HardwareClassDetector
import app.aspects.AspectsProvider
import app.media2.AspectSettingsProvider
import app.effects2.HardwareClassProvider
import app.effects2.HardwareMediaResolutionProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.effects2.MediaSizeResolverImpl
import app.media.MediaFileNamer
import app.media2.ImageFileWriter

class CoreModuleHolder {
    val module: Module = module {
        // Code that needs this dispatcher must ask for the name ioDispatcher; no unqualified
        // CoroutineDispatcher is bound in this module.
        single<CoroutineDispatcher>(named("ioDispatcher")) { CoroutineDispatchers.io }
        // Two FileValidator bindings, one for video and one for images; a lookup without a
        // qualifier matches neither.
        single<FileValidator>(named("videoDataValidator")) { MediaGalleryValidator(androidContext()) }
        single<FileValidator>(named("imageDataValidator")) { MediaGalleryValidator2(androidContext()) }
        single<MediaUriValidator>(definition = MediaValidatorDefinition)
        // The same class in two modes, split by the video flag; DeliveryAppModule's ExportTask
        // asks for the videoDurationExtractor name.
        single<MediaDurationProvider>(named("videoDurationExtractor")) { MediaDurationProvider(video = true) }
        single<MediaDurationProvider>(named("audioDurationExtractor")) { MediaDurationProvider(video = false) }
        single<AssetCacheStore>(definition = AssetCacheDefinition)
        // A factory gives each requester a new object, so state set on one SlideshowChecker is not
        // seen by another.
        factory<SlideshowChecker>(definition = ConfigHolderProvider)
        factory<DraftNameFormatter>(definition = FactoryStaticDefinition)
        single<StorageProvider>(definition = MediaStoreAliasDefinition.INSTANCE)
        single<DraftsHelper>(definition = MediaSessionFactory)
        single<SessionHolder>(definition = LocalFileStoreFactory)
        single<FileProvider>(definition = CastDefinition)
        single<PlayerHolder>(definition = BasicDefinition)
        factory<LoadingScreen>(definition = NewInstanceDefinition)
        // Qualified as draftDurationFormatter, so it is found only by that name.
        factory<DurationFormatter2>(named("draftDurationFormatter"), definition = DefaultHandlerProvider)
        single<LatestMediaUriSource>(definition = SingleFromRootProviderB)
        single<MediaRepository>(definition = SingleFromRootProviderC)
        single<UriConverter> { UriConverter() }
        // Like the validators above, built from the Android context that Koin must be started
        // with.
        single<FFmpegRunner> { FFmpegRunner(androidContext()) }
        // get() is resolved when the GifMaker is first requested, from the binding that matches
        // its constructor's parameter type.
        single<GifMaker> { GifMaker(get()) }
        single<FileStorage>(definition = FileStorageDefinition)
        single<DraftManager>(definition = FileStorageDefinition.DraftManagerDefinition)
        single<EditorSession>(definition = CompositeServiceDefinition)
        factory<SlideSource>(definition = VideoDurationExtractorService)
        factory<DiscardAction>(definition = MediaInfoProvider)
        single<ResourceCache>(definition = SingleFromRootProviderA)
        factory<DraftExportTask>(definition = SourceStrategyFactory.INSTANCE)
        factory<MediaFileNamer> { MediaFileNamer() }
        single<ImageFileWriter> { ImageFileWriter(get()) }
        single<HardwareClassProvider> { HardwareClassDetector() }
        single<AspectsProvider> { AspectSettingsProvider() }
        single<MediaResolutionProvider> { HardwareMediaResolutionProvider(get()) }
        single<MediaSizeResolver> { MediaSizeResolverImpl() }
        // A factory, so each requester gets its own VideoDrawParams, starting with Fit scaling.
        factory<VideoDrawParams> { VideoDrawParams(ScaleType.Fit) }
    }
}
