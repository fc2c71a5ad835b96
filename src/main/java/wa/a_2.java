/*
 * Declares a listener contract that joins the Player.Listener, MediaSourceEventListener,
 * BandwidthMeter.EventListener and DrmSessionEventListener interfaces with its own abstract
 * methods. Their parameters carry decoder counters, decoder names with initialization times,
 * exceptions, formats with reuse evaluations, dropped-frame counts, a player with its looper,
 * media period ids and another AnalyticsListener. It holds no state and gives no default bodies,
 * so an implementer supplies each declared method.
 */
package wa;

import android.os.Looper;

import java.util.List;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;

public interface a_2
    extends Player.Listener, MediaSourceEventListener, BandwidthMeter.EventListener, DrmSessionEventListener {

  void d(DecoderCounters decoderCounters);

  void f(String decoderName);

  void e(String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void b(Exception e);

  void i(int droppedFrames, long elapsedMs);

  void t(Format format, DecoderReuseEvaluation videoDecoderReuseEvaluation);

  void k(Format format, DecoderReuseEvaluation audioDecoderReuseEvaluation);

  void l0(Player player, Looper looper);

  void V(AnalyticsListener listener);

  void U();

  void r(Exception audioException);

  void s(Exception audioException);

  void p(DecoderCounters audioDecoderCounters);

  void c(String decoderName);

  void x(int droppedFrames, long elapsedMs, long releaseMs);

  void l(Object output, long renderTimeMs);

  void o(long decodeTimeMs);

  void y(long time, int count);

  void w(DecoderCounters counters);

  /**
   * The list and the single value are both MediaSource.MediaPeriodId, whatever the parameter names
   * suggest.
   */
  void f0(List<MediaSource.MediaPeriodId> categories, MediaSource.MediaPeriodId label);

  void g(String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void q(DecoderCounters audioDecoderCounters);

  void release();
}
