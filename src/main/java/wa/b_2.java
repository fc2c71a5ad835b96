/*
 * Collects static methods that each take an AnalyticsListener and its EventTime, plus values for
 * one kind of playback event, and have empty bodies. A call reads no argument, changes no state
 * and returns nothing. The class keeps no fields, so calls may come in any order from any thread
 * with the same effect, which is none.
 */
package wa;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.text.CueGroup;

import java.util.List;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;

import com.google.android.exoplayer2.audio.AudioAttributes;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;

// No-op defaults for the AnalyticsListener callbacks.
public final class b_2 {

  /**
   * Takes an Exception and ignores it; nothing is rethrown or logged, so an error passed here
   * leaves no trace.
   */
  public static void A(AnalyticsListener listener, AnalyticsListener.EventTime event, Exception e) {
  }

  public static void B(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  /**
   * The int and long arrive unnamed and are discarded, so no range or sign matters to this method.
   */
  public static void C(AnalyticsListener listener, AnalyticsListener.EventTime event, int i, long l) {
  }

  public static void D(AnalyticsListener listener, AnalyticsListener.EventTime event, boolean b) {
  }

  public static void E(AnalyticsListener listener, AnalyticsListener.EventTime event, boolean b) {
  }

  /**
   * The parameter named mediaLoadData is a LoadEventInfo and the one named loadEventInfo is a
   * MediaLoadData; go by the types when calling it.
   */
  public static void F(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       LoadEventInfo mediaLoadData,
                       MediaLoadData loadEventInfo) {
  }

  /**
   * Same argument types and swapped names as F, and equally without effect.
   */
  public static void G(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       LoadEventInfo mediaLoadData,
                       MediaLoadData loadEventInfo) {
  }

  /**
   * Shares F's parameter types and names and, like F and G, ignores both load objects.
   */
  public static void H(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       LoadEventInfo mediaLoadData,
                       MediaLoadData loadEventInfo) {
  }

  /**
   * Marked deprecated, so compiling a call to it raises a deprecation warning; the body is still
   * empty.
   */
  @Deprecated
  public static void I(AnalyticsListener listener, AnalyticsListener.EventTime event, boolean b) {
  }

  public static void J(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       MediaItem mediaItem, int i) {
  }

  /**
   * Takes a MediaMetadata despite the parameter name playbackException; the value is never read.
   */
  public static void K(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       MediaMetadata playbackException) {
  }

  public static void L(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       Metadata metadata) {
  }

  public static void M(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       boolean b, int i) {
  }

  public static void N(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       PlaybackParameters params) {
  }

  /**
   * O and P share one int parameter and an empty body, so passing one for the other changes
   * nothing.
   */
  public static void O(AnalyticsListener listener, AnalyticsListener.EventTime event, int i) {
  }

  public static void P(AnalyticsListener listener, AnalyticsListener.EventTime event, int i) {
  }

  /**
   * Receives a PlaybackException as a plain value; the method does not throw it or react to it.
   */
  public static void Q(AnalyticsListener listener, AnalyticsListener.EventTime event, PlaybackException value) {
  }

  public static void R(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  /**
   * Deprecated; playWhenReady and p are ignored, whatever their values.
   */
  @Deprecated
  public static void S(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      boolean playWhenReady,
      int p
  ) {
  }

  @Deprecated
  public static void T(AnalyticsListener listener, AnalyticsListener.EventTime event, int i) {
  }

  /**
   * The output is an Object of any type, including null, and is not inspected, so no cast can fail
   * here.
   */
  public static void U(AnalyticsListener listener,
                       AnalyticsListener.EventTime event, Object output,
                       long renderTimeMs) {
  }

  public static void V(AnalyticsListener listener, AnalyticsListener.EventTime event, int reason) {
  }

  @Deprecated
  public static void W(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  @Deprecated
  public static void X(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  public static void Y(AnalyticsListener listener, AnalyticsListener.EventTime event, boolean b) {
  }

  /**
   * Width and height are not checked, so zero or negative sizes pass without error.
   */
  public static void Z(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      int width,
      int height
  ) {
  }

  /**
   * AudioAttributes arrive and are dropped; nothing applies them to playback.
   */
  public static void a(AnalyticsListener listener, AnalyticsListener.EventTime event, AudioAttributes value) {
  }

  public static void a0(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      int p
  ) {
  }

  public static void b(AnalyticsListener listener, AnalyticsListener.EventTime event, Exception e) {
  }

  public static void b0(AnalyticsListener listener, AnalyticsListener.EventTime event, Tracks value) {
  }

  /**
   * Deprecated and taking only the decoder name and start timestamp, while d carries the
   * initialization duration too; neither body uses them.
   */
  @Deprecated
  public static void c(AnalyticsListener listener, AnalyticsListener.EventTime event, String decoderName, long initializedTimestampMs) {
  }

  public static void c0(AnalyticsListener listener, AnalyticsListener.EventTime event,
                        MediaLoadData loadEventInfo) {
  }

  public static void d(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       String decoderName, long initializedTimestampMs,
                       long initializationDurationMs) {
  }

  public static void d0(AnalyticsListener listener, AnalyticsListener.EventTime event, Exception e) {
  }

  public static void e(AnalyticsListener listener, AnalyticsListener.EventTime event, String decoderName) {
  }

  @Deprecated
  public static void e0(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      String decoderName,
      long initializedTimestampMs
  ) {
  }

  /**
   * DecoderCounters are not read or changed, so counters passed to f, g or h0 keep their values.
   */
  public static void f(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       DecoderCounters decoderCounters) {
  }

  public static void f0(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      String decoderName,
      long initializedTimestampMs,
      long initializationDurationMs
  ) {
  }

  public static void g(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       DecoderCounters decoderCounters) {
  }

  public static void g0(AnalyticsListener listener, AnalyticsListener.EventTime event, String decoderName) {
  }

  @Deprecated
  public static void h(AnalyticsListener listener, AnalyticsListener.EventTime event, Format format) {
  }

  public static void h0(AnalyticsListener listener, AnalyticsListener.EventTime event,
                        DecoderCounters decoderCounters) {
  }

  public static void i(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
  }

  /**
   * time and frameCount go unused, so a frame count of zero or less raises no error.
   */
  public static void i0(
      AnalyticsListener listener,
      AnalyticsListener.EventTime event,
      long time,
      int frameCount
  ) {
  }

  /**
   * A single long is taken and dropped.
   */
  public static void j(AnalyticsListener listener, AnalyticsListener.EventTime event, long l) {
  }

  @Deprecated
  public static void j0(AnalyticsListener listener, AnalyticsListener.EventTime event, Format format) {
  }

  public static void k(AnalyticsListener listener, AnalyticsListener.EventTime event, Exception e) {
  }

  public static void k0(AnalyticsListener listener, AnalyticsListener.EventTime event,
                        Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
  }

  /**
   * Three unnamed numbers, one int and two longs, none of them read.
   */
  public static void l(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       int i, long l, long l2) {
  }

  /**
   * Deprecated; the float v beside the width, height and int i is ignored, as are they.
   */
  @Deprecated
  public static void l0(AnalyticsListener listener, AnalyticsListener.EventTime event,
                        int width, int height, int i, float v) {
  }

  /**
   * Player.Commands are accepted without being queried.
   */
  public static void m(AnalyticsListener listener, AnalyticsListener.EventTime event, Player.Commands value) {
  }

  public static void m0(AnalyticsListener listener, AnalyticsListener.EventTime event, float v) {
  }

  public static void n(AnalyticsListener listener, AnalyticsListener.EventTime event, CueGroup cues) {
  }

  /**
   * Takes a raw List, so callers get no element type check at compile time; the list is never
   * iterated.
   */
  @Deprecated
  public static void o(AnalyticsListener listener, AnalyticsListener.EventTime event, List list) {
  }

  @Deprecated
  public static void p(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       int i, DecoderCounters decoderCounters) {
  }

  @Deprecated
  public static void q(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       int i, DecoderCounters decoderCounters) {
  }

  @Deprecated
  public static void r(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       int i, String s, long l) {
  }

  @Deprecated
  public static void s(AnalyticsListener listener, AnalyticsListener.EventTime event,
                       int i, Format format) {
  }

  /**
   * The parameter named error is a DeviceInfo, not an exception; it is ignored.
   */
  public static void t(AnalyticsListener listener, AnalyticsListener.EventTime event, DeviceInfo error) {
  }

  /**
   * Parameters come as reason then playWhenReady, the reverse of S; both are ignored.
   */
  public static void u(
      AnalyticsListener listener, AnalyticsListener.EventTime event,
      int reason, boolean playWhenReady
  ) {
  }

  /**
   * v, w and x take only the listener and event time and do nothing with them.
   */
  public static void v(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  public static void w(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  public static void x(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  @Deprecated
  public static void y(AnalyticsListener listener, AnalyticsListener.EventTime event) {
  }

  /**
   * The last method; like every other here it returns at once.
   */
  public static void z(AnalyticsListener listener, AnalyticsListener.EventTime event, int i) {
  }
}
