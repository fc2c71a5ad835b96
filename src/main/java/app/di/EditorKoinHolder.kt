/*
 * Builds the Koin module for the editor's gallery and preview screens. The media repository and
 * VisibilityState are singletons, so every view model here shares the same instances. Pickers,
 * video players and GalleryState are factories, so each request gets a new object. The named
 * minVideoSourceDuration and autoCutConfigured values, and the validators, are looked up only when
 * a definition is first resolved, and Koin fails at that point if none is bound.
 */
package app.di

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.config.FeatureDurationConfigProvider
import app.draft2.FileValidator
import app.draft2.MediaStoreSource
import app.draft2.MediaUriValidator
import app.effects.media.VibrationPlayer
import app.gallery.ExoVideoPlayer
import app.gallery.ImageGalleryLauncher
import app.gallery.MediaRepository
import app.gallery.MediaStoreRepository
import app.gallery.VideoGalleryLauncher
import app.gallery.VideoPlayer
import app.gallery.ui.GalleryPagerViewModel
import app.gallery.ui.GalleryViewModel
import app.json.EditorConfig
import app.ui.ContentPicker
import gallery.preview.PreviewViewModel
import gallery.preview.VisibilityState
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.di.modules.CropStateFactory
import gallery.GalleryState

class EditorKoinHolder {
    val module: Module = module {
        single<MediaRepository> {
            // The repository receives the application context, so the singleton holds no activity
            // context.
            MediaStoreRepository(
                context = this.get<Application>().applicationContext,
                minVideoSourceDuration = get<Long>(named("minVideoSourceDuration")),
                mediaValidationWrapper = get<MediaUriValidator>()
            )
        }
        // The media repository is also exposed as the content loader
        single<MediaStoreSource> { get<MediaRepository>() as MediaStoreSource }

        single<VisibilityState> { VisibilityState() }

        // Photos count at the editor's image duration; the total must stay within its maximum.
        single<FeatureDurationConfigProvider> {
            val editorConfig = get<EditorConfig>()
            object : FeatureDurationConfigProvider {
                // Worked example: videos of 10000 and 5000 ms with 2 photos at an imageDurationMs
                // of 3000 give 21000 ms. This passes only if maxDurationMs is at least 21000;
                // equality counts as valid.
                override fun isDurationValid(videoDurationsMs: List<Long>, photosCount: Int): Boolean =
                    videoDurationsMs.sum() + photosCount * editorConfig.imageDurationMs() <= editorConfig.maxDurationMs

                // Reads the same maxDurationMs as isDurationValid, so the reported limit and the
                // check stay consistent.
                override fun getDurationLimitMs(): Long = editorConfig.maxDurationMs
            }
        }

        viewModel {
            GalleryPagerViewModel(
                galleryMediaLoader = get<MediaRepository>(),
                previewHandler = get<VisibilityState>(),
                mediaValidationWrapper = get<MediaUriValidator>(),
                featureDurationConfigProvider = get<FeatureDurationConfigProvider>(),
                autoCutConfigured = get<Boolean>(named("autoCutConfigured")),
            )
        }
        viewModel {
            // The fully qualified app.media3.MediaRepository is a different type from the gallery
            // repository. The dispatcher is fixed to Dispatchers.Default and is not taken from the
            // graph.
            GalleryViewModel(
                context = androidContext(),
                galleryMediaLoader = get<MediaRepository>(),
                simpleMediaDataProvider = get<app.media3.MediaRepository>(),
                galleryDispatcher = Dispatchers.Default,
                imageValidator = get<FileValidator>(named("imageDataValidator")),
                videoValidator = get<FileValidator>(named("videoDataValidator")),
                vibrationManager = get<VibrationPlayer>(),
                previewHandler = get<VisibilityState>(),
            )
        }
        // The optional first parameter defaults to true when not passed
        factory<ContentPicker<List<Uri>, Fragment>>(named("mediaDataProvider")) { params ->
            val enabled = params.values.firstOrNull() as Boolean?
            ImageGalleryLauncher(enabled ?: true)
        }
        factory<ContentPicker<List<Uri>, FragmentActivity>>(named("openFromGalleryMediaDataProvider")) {
            // Takes no parameters and builds a new launcher on each request.
            VideoGalleryLauncher()
        }

        // As a factory, each PreviewViewModel gets its own ExoVideoPlayer, while all of them share
        // the single VisibilityState.
        factory<VideoPlayer> { ExoVideoPlayer(get<Context>()) }

        viewModel {
            PreviewViewModel(
                videoPlayer = get<VideoPlayer>(),
                previewHandler = get<VisibilityState>(),
            )
        }
        // CropStateFactory is passed as the definition, so it is invoked on every GalleryState
        // request.
        factory<GalleryState>(definition = CropStateFactory)
    }
}
