/*
 * Plays a list of media URIs back to back through one ExoPlayer as a picture-in-picture source.
 * Video is decoded into a Surface backed by an external GL texture in GLDrawBundle, whose draw
 * data getCurrentFrame returns. Audio reaches pushFrame through a TeeAudioProcessor sink and is
 * delivered to the AudioFrameSink given to play. Inputs set while no player exists wait in
 * pendingInputs until initialize or play prepares them, and release moves the applied inputs back
 * there for the next initialize. The ready flag, set from the audio format the sink reports, gates
 * both audio delivery and getFrameInfo.
 */
package fenriro.pip;

import app.effects.media.Rational;
import app.media.RecordingParams;
import app.media.Releasable;
import app.media.SimpleAudioSamplesHolder;
import app.media.encoding.AudioFrameSink;
import app.media.encoding.TrackInput;
import app.ui2.TimeUtils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import app.gl.GlUtils;

import pip.GarneRexArgs;
import pip.PictureInPictureDrawData;
import pip.PictureInPictureSourceParams;
import pip.params.Scaler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.video.VideoSize;

import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

public class ExoPlayerPiPSource implements GarneRexArgs {

  private final Context context;

  private ExoPlayer player;

  private GLDrawBundle bundle;

  private AudioFrameSink output;

  private final TrackInput frameInfo = new TrackInput.Default();
  /**
   * True only after the sink's flush reported two channels at the recording sample rate; until
   * then audio chunks are dropped and getFrameInfo returns null.
   */
  private boolean ready = false;

  /**
   * Inputs still to be prepared, or null once they have been. It starts as an empty list rather
   * than null, so the first initialize prepares an empty media source at volume 1.0.
   */
  private List<PictureInPictureSourceParams> pendingInputs = Collections.emptyList();

  /**
   * Last list handed to preparePlayer; release copies it into pendingInputs so a rebuilt player
   * gets the same media.
   */
  private List<PictureInPictureSourceParams> appliedInputs = Collections.emptyList();

  private long timestampUs;

  public ExoPlayerPiPSource(Context context) {
    this.context = context;
  }

  /**
   * Builds one source in list order with a progressive child per URI, and an empty list gives an
   * empty source. The true argument makes the concatenation atomic, so the player treats the
   * children as one item.
   */
  private ConcatenatingMediaSource createMediaSource(List<PictureInPictureSourceParams> params) {
    final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "videoeditor"));
    final ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
    final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(true);
    for (PictureInPictureSourceParams sourceParams : params) {
      concatenatingMediaSource.addMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(sourceParams.getUri())));
    }
    return concatenatingMediaSource;
  }

  // Copies the chunk as is when bytesPerSample is 2, otherwise writes every 16-bit sample twice.
  private ByteBuffer expandSamples(ByteBuffer chunk, int bytesPerSample) {
    // Rewinding first reads the whole chunk from its start whatever its position, and the rewind
    // before returning leaves it at its start for the caller.
    chunk.rewind();
    final ByteBuffer byteBuffer;
    if (bytesPerSample == 2) {
      byteBuffer = ByteBuffer.allocateDirect(chunk.limit());
      byteBuffer.put(chunk);
    } else {
      // Any width other than 2 takes this branch and doubles the size: an 8-byte chunk of shorts
      // s0 s1 s2 s3 becomes 16 bytes s0 s0 s1 s1 s2 s2 s3 s3.
      byteBuffer = ByteBuffer.allocateDirect(chunk.limit() * 2);
      while (chunk.hasRemaining()) {
        short item = chunk.getShort();
        byteBuffer.putShort(item);
        byteBuffer.putShort(item);
      }
    }
    byteBuffer.order(ByteOrder.nativeOrder()).rewind();
    chunk.rewind();
    return byteBuffer;
  }

  private void preparePlayer(List<PictureInPictureSourceParams> inputs) {
    ConcatenatingMediaSource mediaSource = createMediaSource(inputs);

    player.setMediaSource(mediaSource);
    appliedInputs = inputs;

    final float volume;
    // Only the first input sets the volume, clamped to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
    // With no inputs the volume is 1.0.
    if (inputs.size() != 0) {
      PictureInPictureSourceParams input = inputs.get(0);
      float v = input.getPlaybackVolume();
      volume = Math.max(0.0f, Math.min(1.0f, v));
    } else {
      volume = 1.0f;
    }

    Log.d("ExoPlayerPiPSource", "Prepare player: volume = " + volume + ", inputs = " + inputs);

    setVolume(volume);
    player.prepare();
  }

  @Override
  public void seekTo(long position) {
    if (player != null) {
      // The position wraps around player.getDuration(): with 10000 and a request of 25000, the seek goes to
      // 5000.
      player.seekTo(position % player.getDuration());
    }
  }

  @Override
  public void play(AudioFrameSink audioOutput, long time) {
    Log.d("ExoPlayerPiPSource", "play");

    this.output = audioOutput;
    this.timestampUs = time;

    if (player != null) {
      // Applies inputs that arrived before the player or were put back by release, then clears
      // them so they are not prepared twice.
      if (pendingInputs != null) {
        preparePlayer(pendingInputs);
        pendingInputs = null;
      }
      player.setPlayWhenReady(true);
    }
  }

  @Override
  public TrackInput getFrameInfo() {
    return ready ? frameInfo : null;
  }

  @Override
  public Scaler getType() {
    return Scaler.EXTRA;
  }

  @Override
  public void setInputs(List<PictureInPictureSourceParams> inputs) {
    Log.d("ExoPlayerPiPSource", "input = " + inputs);
    // With a player the new inputs are prepared at once; otherwise they replace any pending list
    // and wait for initialize or play.
    if (player != null) {
      preparePlayer(inputs);
    } else {
      pendingInputs = inputs;
    }
  }

  @Override
  public PictureInPictureDrawData getCurrentFrame(long time) {
    if (bundle != null) {
      return bundle.frameRenderer;
    } else {
      return null;
    }
  }

  public void pushFrame(ByteBuffer chunk, int bytesPerSample) {
    // Chunks arriving with no output or before ready are dropped and do not advance the timestamp.
    if (output != null && ready) {
      ByteBuffer prepared = expandSamples(chunk, bytesPerSample);
      output.deliver(
          frameInfo.getTrackId(),
          new SimpleAudioSamplesHolder(
              new Rational(timestampUs, TimeUtils.secondsToNanos(1.0)), prepared
          )
      );
      // The duration is measured on the expanded buffer's byte count, not the incoming chunk's.
      timestampUs += RecordingParams.audioFrameDurationNanos(prepared.limit());
    }
  }

  @Override
  public void release() {
    if (bundle != null) {
      bundle.release();
    }
    if (player != null) {
      player.release();
    }
    // Pending inputs that were never applied are kept; otherwise the applied list becomes pending
    // again, so initialize rebuilds the player with the same media.
    if (pendingInputs == null) {
      pendingInputs = appliedInputs;
    }
    bundle = null;
    player = null;
  }

  @Override
  public void setVolume(float volume) {
    Log.d("ExoPlayerPiPSource", "setVolume = " + volume);
    if (player != null) {
      player.setVolume(volume);
    }
  }

  @Override
  public void stop() {
    Log.d("ExoPlayerPiPSource", "Stop");
    if (player != null) {
      player.pause();
    }
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public void onReady() {

  }

  @Override
  public void initialize() {
    Log.d("ExoPlayerPiPSource", "Init");

    // A kept bundle only has its frame flag cleared, so fresh draw data is built on the next
    // decoded frame.
    if (bundle == null) {
      bundle = new GLDrawBundle();
    } else {
      bundle.reset();
    }

    if (player == null) {
      PipAudioSink renderer = new PipAudioSink(
          context,
          new TeeAudioProcessor.AudioBufferSink() {
            // Stays 2 until flush() reports a format.
            private int bytesPerSample = 2;

            @Override
            public void handleBuffer(ByteBuffer chunk) {
              pushFrame(chunk, bytesPerSample);
            }

            @Override
            public void flush(int sampleRate, int bytesPerSample, int channelCount) {
              // Accepts only stereo at RecordingParams.getAudioSampleRate(). A mono stream, or one
              // at another rate, sets ready false, and audio stops flowing until a later flush
              // reports an accepted format.
              ready = (channelCount == 2) && (sampleRate == RecordingParams.getAudioSampleRate());
              this.bytesPerSample = bytesPerSample;
            }
          }
      );

      player = new ExoPlayer
          .Builder(context, renderer)
          .setTrackSelector(new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory()))
          .build();

      bundle.attachPlayer(player);
    }

    if (pendingInputs != null) {
      preparePlayer(pendingInputs);
      pendingInputs = null;
    }
  }

  @Override
  public void onStop() {

  }

  private static class GLDrawBundle implements Releasable {
    private final float[] transformMatrix = new float[16];
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private PictureInPictureDrawData frameRenderer;
    private Size size;
    private boolean frameAvailable;

    private GLDrawBundle() {
      Matrix.setIdentityM(transformMatrix, 0);

      this.textureId = GlUtils.createExternalTexture();
      this.surfaceTexture = new SurfaceTexture(textureId);
      this.surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable);
      this.surface = new Surface(surfaceTexture);

      GlUtils.checkGlError("Create GLDrawBundle");
    }

    /**
     * Runs from both the frame and the size callbacks, so whichever arrives last builds the draw
     * data; each later size change builds it anew.
     */
    private void createRenderer() {
      if (frameAvailable && size != null) {
        frameRenderer = new PictureInPictureDrawData(
            textureId,
            true,
            true,
            transformMatrix,
            size.getWidth(),
            size.getHeight()
        );
      }
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
      // Only the first frame since construction or reset triggers createRenderer; later frames
      // just latch the image.
      if (!frameAvailable) {
        frameAvailable = true;
        createRenderer();
      }
      this.surfaceTexture.updateTexImage();
      this.surfaceTexture.getTransformMatrix(transformMatrix);
    }

    @Override
    public void release() {
      Log.d("ExoPlayerPiPSource", "Release");

      if (surface != null) surface.release();
      if (surfaceTexture != null) surfaceTexture.release();
      GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public void reset() {
      Log.d("ExoPlayerPiPSource", "Reset");
      frameAvailable = false;
    }

    public void attachPlayer(ExoPlayer player) {
      Log.d("ExoPlayerPiPSource", "Setup player");

      player.setVideoSurface(surface);

      player.addListener(new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
          size = new Size(videoSize.width, videoSize.height);
          // The buffer size follows the video size so latched frames match the width and height
          // given to the draw data.
          surfaceTexture.setDefaultBufferSize(videoSize.width, videoSize.height);
          createRenderer();
        }
      });
    }
  }
}
