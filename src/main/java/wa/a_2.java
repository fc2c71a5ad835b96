package wa;

import android.os.Looper;

import java.util.List;

import uc.f_2;

import va.g3_2;

import xb.d0_2;
import xb.k0_2;

import ya.e_2;
import ya.i_2;

import za.w_2;

/**
 * Joins four parent interfaces with decoder, frame-drop and lifecycle callbacks. Each method
 * declared here is abstract, so an implementer must define all of them.
 */
public interface a_2
    extends g3_2.d_2, k0_2, f_2.a_2, w_2 {

  void d(e_2 decoderCounters);

  void f(String decoderName);

  void e(String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void b(Exception e);

  void i(int droppedFrames, long elapsedMs);

  void t(va.r1_2 format, i_2 videoDecoderReuseEvaluation);

  void k(va.r1_2 format, i_2 audioDecoderReuseEvaluation);

  void l0(g3_2 player, Looper looper);

  void V(c_2 listener);

  void U();

  void r(Exception audioException);

  void s(Exception audioException);

  void p(e_2 audioDecoderCounters);

  void c(String decoderName);

  /**
   * This differs from i only by the extra releaseMs argument.
   */
  void x(int droppedFrames, long elapsedMs, long releaseMs);

  void l(Object output, long renderTimeMs);

  void o(long decodeTimeMs);

  void y(long time, int count);

  void w(e_2 counters);

  void f0(List<d0_2.b_2> categories, d0_2.b_2 label);

  void g(String decoderName, long initializedTimestampMs, long initializationDurationMs);

  void q(e_2 audioDecoderCounters);

  void release();
}
