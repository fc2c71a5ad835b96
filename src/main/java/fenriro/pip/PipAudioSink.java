/*
 * Extends ExoPlayer's DefaultRenderersFactory and changes only how the audio sink is built. The
 * renderers it creates output audio through a sink that copies each buffer to bufferSink.
 */
package fenriro.pip;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

/**
 * Renderers whose audio output also hands every played buffer to the given sink.
 */
class PipAudioSink extends DefaultRenderersFactory {
  private final TeeAudioProcessor.AudioBufferSink bufferSink;

  PipAudioSink(Context context, TeeAudioProcessor.AudioBufferSink bufferSink) {
    super(context);
    this.bufferSink = bufferSink;
  }

  @Override
  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
    // TeeAudioProcessor passes the audio on unchanged while handing each buffer to bufferSink.
    // Float output and playback params follow the flags the factory receives.
    return new DefaultAudioSink.Builder(context)
        .setAudioProcessors(new AudioProcessor[]{new TeeAudioProcessor(bufferSink)})
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build();
  }
}
