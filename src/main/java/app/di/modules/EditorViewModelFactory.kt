/*
 * Koin definition lambda that assembles MusicEditorViewModel by resolving each of its twenty-seven
 * constructor arguments from the scope and passing them in constructor order. The holder's
 * parameters are never read, and if any one lookup has no matching definition, Koin throws and no
 * view model is built. Context here comes from a plain get on the scope rather than
 * androidContext(), so it needs a Context definition reachable from this scope.
 */
package app.di.modules

import android.content.Context
import app.draft2.DraftManager
import app.draft2.SessionHolder
import app.draft2.TrackValidator
import app.draft2.DurationFormatter2
import app.editor3.RecordSettingsBuilder
import app.editor3.ThumbCollectorRegistry
import app.editor3.EditorHistory
import app.editor3.AspectRatioProvider as EditorAspectRatioProvider
import app.effects.media.AspectRatioProvider
import app.effects.media.VibrationPlayer
import app.effects.media.MediaSizeProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.timeline2.MusicEditorConfig
import app.timeline2.EffectSelectionState
import app.timeline2.EffectsProvider
import app.effect.MaskFactory
import app.json.EditorSession
import app.json.FrameSource
import music.editor.MusicTrackPlayer
import music.editor.MusicEditorViewModel
import app.video.export.AudioFilter
import app.ui.ContentPicker
import app.alert.DialogHost
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object EditorViewModelFactory : Lambda<MusicEditorViewModel>(2),Function2<Scope,ParametersHolder,MusicEditorViewModel> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): MusicEditorViewModel {
		// Arguments are positional. Both DurationFormatter2 lookups share a type and differ only
		// by qualifier, timelineDurationFormatter first and musicTrimmerDurationFormatter later,
		// so swapping the names or their positions would compile yet hand each consumer the other
		// formatter. The two AspectRatioProvider types come from different packages; the
		// app.editor3 one is imported as EditorAspectRatioProvider. PlayerScaleType and
		// ContentPicker are also qualified, by editorVideoScaleType and musicTrackProvider.
		return  MusicEditorViewModel(`$this$factory`.get(Context::class,null,null),
      `$this$factory`.get(VideoPlayerProvider::class,null,null),
			`$this$factory`.get(MaskFactory::class,null,null),
			`$this$factory`.get(EditorHistory::class,null,null),
			`$this$factory`.get(MediaSizeResolver::class,null,null),
			`$this$factory`.get(MediaResolutionProvider::class,null,null),
			`$this$factory`.get(VibrationPlayer::class,null,null),
			`$this$factory`.get(DurationFormatter2::class,named("timelineDurationFormatter"),null),
			`$this$factory`.get(EditorSession::class,null,null),
			`$this$factory`.get(PlayerScaleType::class,named("editorVideoScaleType"),null),
			`$this$factory`.get(AspectRatioProvider::class, null, null ),
			`$this$factory`.get(EditorAspectRatioProvider::class,null,null),
			`$this$factory`.get(MusicEditorConfig::class,null,null),
			`$this$factory`.get(MusicTrackPlayer::class,null,null),
			`$this$factory`.get(DurationFormatter2::class,named("musicTrimmerDurationFormatter"),null),
			`$this$factory`.get(EffectsProvider::class,null,null),
			`$this$factory`.get(TrackValidator::class,null,null),
			`$this$factory`.get(ContentPicker::class, named("musicTrackProvider"),null),
			`$this$factory`.get(MediaSizeProvider::class,null,null),
			`$this$factory`.get(FrameSource::class,null,null),
			`$this$factory`.get(DraftManager::class,null,null),
			`$this$factory`.get(AudioFilter::class,null,null),
			`$this$factory`.get(EffectSelectionState::class,null,null),
			`$this$factory`.get(DialogHost::class,null,null),
			`$this$factory`.get(SessionHolder::class,null,null),
			`$this$factory`.get(ThumbCollectorRegistry::class,null,null),
			`$this$factory`.get(RecordSettingsBuilder::class,null,null))
	}
}
