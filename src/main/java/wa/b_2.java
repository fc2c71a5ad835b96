package wa;

import ic.f_2;

import java.util.List;

import va.c3_2;
import va.e2_2;
import va.f3_2;
import va.g3_2;
import va.h4_2;
import va.o_2;
import va.z1_2;

import xa.e_2;

import xb.w_2;
import xb.z_2;

import ya.i_2;

// No-op defaults for the c_2 callbacks.
public final class b_2 {

  /**
   * Every method here has an empty body and reads none of its arguments. A, b, d0 and k share one
   * signature, so only the name picks the callback.
   */
  public static void A(c_2 listener, c_2.a_2 event, Exception e) {
  }

  /**
   * B, R, W, X, v, w, x and y take only the listener and event, so mixing them up still compiles.
   */
  public static void B(c_2 listener, c_2.a_2 event) {
  }

  /**
   * C takes an int then a long, while i0 takes a long then an int.
   */
  public static void C(c_2 listener, c_2.a_2 event, int i, long l) {
  }

  public static void D(c_2 listener, c_2.a_2 event, boolean b) {
  }

  public static void E(c_2 listener, c_2.a_2 event, boolean b) {
  }

  /**
   * F, G and H have identical parameter lists.
   */
  public static void F(c_2 listener, c_2.a_2 event,
                       w_2 mediaLoadData,
                       z_2 loadEventInfo) {
  }

  public static void G(c_2 listener, c_2.a_2 event,
                       w_2 mediaLoadData,
                       z_2 loadEventInfo) {
  }

  public static void H(c_2 listener, c_2.a_2 event,
                       w_2 mediaLoadData,
                       z_2 loadEventInfo) {
  }

  @Deprecated
  public static void I(c_2 listener, c_2.a_2 event, boolean b) {
  }

  public static void J(c_2 listener, c_2.a_2 event,
                       z1_2 mediaItem, int i) {
  }

  public static void K(c_2 listener, c_2.a_2 event,
                       e2_2 playbackException) {
  }

  public static void L(c_2 listener, c_2.a_2 event,
                       nb.a_2 metadata) {
  }

  public static void M(c_2 listener, c_2.a_2 event,
                       boolean b, int i) {
  }

  public static void N(c_2 listener, c_2.a_2 event,
                       f3_2 params) {
  }

  /**
   * O, P, T, V, z and a0 each take a single int after the event.
   */
  public static void O(c_2 listener, c_2.a_2 event, int i) {
  }

  public static void P(c_2 listener, c_2.a_2 event, int i) {
  }

  public static void Q(c_2 listener, c_2.a_2 event, c3_2 value) {
  }

  public static void R(c_2 listener, c_2.a_2 event) {
  }

  @Deprecated
  public static void S(
      c_2 listener,
      c_2.a_2 event,
      boolean playWhenReady,
      int p
  ) {
  }

  @Deprecated
  public static void T(c_2 listener, c_2.a_2 event, int i) {
  }

  public static void U(c_2 listener,
                       c_2.a_2 event, Object output,
                       long renderTimeMs) {
  }

  public static void V(c_2 listener, c_2.a_2 event, int reason) {
  }

  @Deprecated
  public static void W(c_2 listener, c_2.a_2 event) {
  }

  @Deprecated
  public static void X(c_2 listener, c_2.a_2 event) {
  }

  public static void Y(c_2 listener, c_2.a_2 event, boolean b) {
  }

  /**
   * Width comes before height.
   */
  public static void Z(
      c_2 listener,
      c_2.a_2 event,
      int width,
      int height
  ) {
  }

  public static void a(c_2 listener, c_2.a_2 event, e_2 value) {
  }

  public static void a0(
      c_2 listener,
      c_2.a_2 event,
      int p
  ) {
  }

  public static void b(c_2 listener, c_2.a_2 event, Exception e) {
  }

  public static void b0(c_2 listener, c_2.a_2 event, h4_2 value) {
  }

  /**
   * c and e0 share a signature, as do d and f0, and e and g0.
   */
  @Deprecated
  public static void c(c_2 listener, c_2.a_2 event, String decoderName, long initializedTimestampMs) {
  }

  public static void c0(c_2 listener, c_2.a_2 event,
                        z_2 loadEventInfo) {
  }

  public static void d(c_2 listener, c_2.a_2 event,
                       String decoderName, long initializedTimestampMs,
                       long initializationDurationMs) {
  }

  public static void d0(c_2 listener, c_2.a_2 event, Exception e) {
  }

  public static void e(c_2 listener, c_2.a_2 event, String decoderName) {
  }

  @Deprecated
  public static void e0(
      c_2 listener,
      c_2.a_2 event,
      String decoderName,
      long initializedTimestampMs
  ) {
  }

  /**
   * f, g and h0 each take only decoder counters.
   */
  public static void f(c_2 listener, c_2.a_2 event,
                       ya.e_2 decoderCounters) {
  }

  public static void f0(
      c_2 listener,
      c_2.a_2 event,
      String decoderName,
      long initializedTimestampMs,
      long initializationDurationMs
  ) {
  }

  public static void g(c_2 listener, c_2.a_2 event,
                       ya.e_2 decoderCounters) {
  }

  public static void g0(c_2 listener, c_2.a_2 event, String decoderName) {
  }

  /**
   * h and j0 each take only a format.
   */
  @Deprecated
  public static void h(c_2 listener, c_2.a_2 event, va.r1_2 format) {
  }

  public static void h0(c_2 listener, c_2.a_2 event,
                        ya.e_2 decoderCounters) {
  }

  /**
   * i and k0 both pair a format with a reuse evaluation.
   */
  public static void i(c_2 listener, c_2.a_2 event,
                       va.r1_2 format, i_2 decoderReuseEvaluation) {
  }

  public static void i0(
      c_2 listener,
      c_2.a_2 event,
      long time,
      int frameCount
  ) {
  }

  public static void j(c_2 listener, c_2.a_2 event, long l) {
  }

  @Deprecated
  public static void j0(c_2 listener, c_2.a_2 event, va.r1_2 format) {
  }

  public static void k(c_2 listener, c_2.a_2 event, Exception e) {
  }

  public static void k0(c_2 listener, c_2.a_2 event,
                        va.r1_2 format, i_2 decoderReuseEvaluation) {
  }

  public static void l(c_2 listener, c_2.a_2 event,
                       int i, long l, long l2) {
  }

  @Deprecated
  public static void l0(c_2 listener, c_2.a_2 event,
                        int width, int height, int i, float v) {
  }

  public static void m(c_2 listener, c_2.a_2 event, g3_2.b_2 value) {
  }

  public static void m0(c_2 listener, c_2.a_2 event, float v) {
  }

  public static void n(c_2 listener, c_2.a_2 event, f_2 cues) {
  }

  @Deprecated
  public static void o(c_2 listener, c_2.a_2 event, List list) {
  }

  /**
   * p and q differ only by name.
   */
  @Deprecated
  public static void p(c_2 listener, c_2.a_2 event,
                       int i, ya.e_2 decoderCounters) {
  }

  @Deprecated
  public static void q(c_2 listener, c_2.a_2 event,
                       int i, ya.e_2 decoderCounters) {
  }

  @Deprecated
  public static void r(c_2 listener, c_2.a_2 event,
                       int i, String s, long l) {
  }

  @Deprecated
  public static void s(c_2 listener, c_2.a_2 event,
                       int i, va.r1_2 format) {
  }

  public static void t(c_2 listener, c_2.a_2 event, o_2 error) {
  }

  public static void u(
      c_2 listener, c_2.a_2 event,
      int reason, boolean playWhenReady
  ) {
  }

  public static void v(c_2 listener, c_2.a_2 event) {
  }

  public static void w(c_2 listener, c_2.a_2 event) {
  }

  public static void x(c_2 listener, c_2.a_2 event) {
  }

  @Deprecated
  public static void y(c_2 listener, c_2.a_2 event) {
  }

  public static void z(c_2 listener, c_2.a_2 event, int i) {
  }
}
