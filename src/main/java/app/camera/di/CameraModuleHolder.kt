package app.camera.di

import app.camera.CameraCounter
import app.camera.CheckableThumbsHolder
import app.camera.Overlay
import app.camera.OverlayAnimator
import app.camera.PlaybackListener
import app.camera.SupportedTypes
import app.camera2.CameraViewModel
import app.di.modules.ContextBoundRepository
import app.di.modules.DispatcherDefinition
import app.di.modules.ExportFactoryDefinition
import app.di.modules.MediaViewModelDefinition
import app.di.modules.MediaRepositoryFactory
import app.di.modules.MediaSelectionPolicyDefinition
import app.di.modules.PreviewFactory
import app.di.modules.ServiceFactory
import app.di.modules.SessionDefinition
import app.di.modules.SupportedTypesProvider
import app.effects.media.MediaAccessChecker
import app.resetdialog.ResetDialogLauncher
import camera.capture.SdkManagerProvider
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

class CameraModuleHolder {
    val module: Module = module {
        factory<CheckableThumbsHolder>(definition = DispatcherDefinition)
        factory<CameraCounter>(definition = MediaRepositoryFactory)
        factory<Overlay>(definition = ExportFactoryDefinition)
        factory<OverlayAnimator>(definition = PreviewFactory)
        factory<SupportedTypes>(definition = SupportedTypesProvider)
        factory<PlaybackListener>(definition = SessionDefinition.INSTANCE)
        factory<MediaAccessChecker>(definition = MediaSelectionPolicyDefinition)
        factory<ResetDialogLauncher>(definition = ContextBoundRepository)
        single<SdkManagerProvider>(definition = ServiceFactory)
        viewModel<CameraViewModel>(definition = MediaViewModelDefinition)
    }
}
