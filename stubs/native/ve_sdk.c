/*
 * Stand-in for the engine's native media library native-ve-sdk: only the JNI functions that
 * FFmpegMediaExtractor and FFmpegVideoDecoder declare, handed on to FFmpeg's libavformat and
 * libavcodec (built by build/android.sh into target/native).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/display.h>
#include <libavutil/pixdesc.h>

#define FN(cls, name) JNICALL Java_com_fenriro_sdk_ve_media_##cls##_##name
#define US (AVRational){1, 1000000}

/* Opens the file's best stream of the type; returns its index or a negative error. */
static int open_stream(JNIEnv *env, jstring path, enum AVMediaType type, AVFormatContext **fmt) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = avformat_open_input(fmt, p, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ret < 0) return ret;
    if ((ret = avformat_find_stream_info(*fmt, NULL)) < 0 || (ret = av_find_best_stream(*fmt, type, -1, -1, NULL, 0)) < 0)
        avformat_close_input(fmt);
    return ret;
}

/* Seeks the stream to the last key frame at or before us (the first one when there is none). */
static void seek_stream(AVFormatContext *fmt, AVStream *st, jlong us) {
    int64_t ts = us > 0 ? av_rescale_q(us, US, st->time_base) : st->start_time != AV_NOPTS_VALUE ? st->start_time : 0;
    if (avformat_seek_file(fmt, st->index, INT64_MIN, ts, ts, 0) < 0)
        avformat_seek_file(fmt, st->index, INT64_MIN, ts, INT64_MAX, 0);
}

static jlong stream_us(AVStream *st, int64_t ts) {
    return ts == AV_NOPTS_VALUE ? 0 : av_rescale_q(ts, st->time_base, US);
}

static jlong duration_us(AVFormatContext *fmt, AVStream *st) {
    return st->duration != AV_NOPTS_VALUE ? stream_us(st, st->duration) : (fmt->duration > 0 ? fmt->duration : 0);
}

/* ---- FFmpegMediaExtractor: the packets of one stream, in file order ---- */

typedef struct { AVFormatContext *fmt; AVStream *st; AVPacket *pkt; int has; } Extractor;

static int next_packet(Extractor *e) {
    av_packet_unref(e->pkt);
    while ((e->has = av_read_frame(e->fmt, e->pkt) >= 0) && e->pkt->stream_index != e->st->index)
        av_packet_unref(e->pkt);
    return e->has;
}

JNIEXPORT jlong FN(FFmpegMediaExtractor_00024Companion, nativeInit)(JNIEnv *env, jobject c, jstring path, jboolean video) {
    AVFormatContext *fmt = NULL;
    int index = open_stream(env, path, video ? AVMEDIA_TYPE_VIDEO : AVMEDIA_TYPE_AUDIO, &fmt);
    if (index < 0) return 0;
    Extractor *e = calloc(1, sizeof(Extractor));
    e->fmt = fmt; e->st = fmt->streams[index]; e->pkt = av_packet_alloc();
    next_packet(e);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void FN(FFmpegMediaExtractor, nativeLoadFormat)(JNIEnv *env, jobject self, jlong h) {
    Extractor *e = (Extractor *) (intptr_t) h;
    AVCodecParameters *par = e->st->codecpar;
    jstring mime = (*env)->NewStringUTF(env, avcodec_get_name(par->codec_id));
    jbyteArray csd = NULL;
    if (par->extradata_size > 0) {
        csd = (*env)->NewByteArray(env, par->extradata_size);
        (*env)->SetByteArrayRegion(env, csd, 0, par->extradata_size, (jbyte *) par->extradata);
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jlong duration = duration_us(e->fmt, e->st);
    if (par->codec_type == AVMEDIA_TYPE_VIDEO) {
        const int32_t *matrix = (const int32_t *) av_stream_get_side_data(e->st, AV_PKT_DATA_DISPLAYMATRIX, NULL);
        int rotation = matrix ? ((int) lrint(-av_display_rotation_get(matrix)) % 360 + 360) % 360 : 0;
        AVRational rate = av_guess_frame_rate(e->fmt, e->st, NULL);
        jmethodID m = (*env)->GetMethodID(env, cls, "onVideoFormatLoaded", "(Ljava/lang/String;IIIFJ[B)V");
        (*env)->CallVoidMethod(env, self, m, mime, par->width, par->height, rotation, (jfloat) (rate.den ? av_q2d(rate) : 0), duration, csd);
    } else {
        jmethodID m = (*env)->GetMethodID(env, cls, "onAudioFormatLoaded", "(Ljava/lang/String;IIJ[B)V");
        (*env)->CallVoidMethod(env, self, m, mime, par->sample_rate, par->ch_layout.nb_channels, duration, csd);
    }
}

JNIEXPORT jboolean FN(FFmpegMediaExtractor, nativeAdvance)(JNIEnv *env, jobject self, jlong h) {
    return next_packet((Extractor *) (intptr_t) h) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint FN(FFmpegMediaExtractor, readCurrentSamples)(JNIEnv *env, jobject self, jlong h, jobject buffer) {
    Extractor *e = (Extractor *) (intptr_t) h;
    void *dst = (*env)->GetDirectBufferAddress(env, buffer);
    if (!e->has || !dst || (*env)->GetDirectBufferCapacity(env, buffer) < e->pkt->size) return -1;
    memcpy(dst, e->pkt->data, e->pkt->size);
    return e->pkt->size;
}

JNIEXPORT jlong FN(FFmpegMediaExtractor, getCurrentSampleTime)(JNIEnv *env, jobject self, jlong h) {
    Extractor *e = (Extractor *) (intptr_t) h;
    return e->has ? stream_us(e->st, e->pkt->pts != AV_NOPTS_VALUE ? e->pkt->pts : e->pkt->dts) : -1;
}

JNIEXPORT jboolean FN(FFmpegMediaExtractor, isCurrentSampleIFrame)(JNIEnv *env, jobject self, jlong h) {
    Extractor *e = (Extractor *) (intptr_t) h;
    return e->has && (e->pkt->flags & AV_PKT_FLAG_KEY) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(FFmpegMediaExtractor, nativeSeekTo)(JNIEnv *env, jobject self, jlong h, jlong us) {
    Extractor *e = (Extractor *) (intptr_t) h;
    seek_stream(e->fmt, e->st, us);
    next_packet(e);
}

JNIEXPORT void FN(FFmpegMediaExtractor, nativeRelease)(JNIEnv *env, jobject self, jlong h) {
    Extractor *e = (Extractor *) (intptr_t) h;
    av_packet_free(&e->pkt);
    avformat_close_input(&e->fmt);
    free(e);
}

/* ---- Buffers handed to Java by index until it gives them back ---- */

typedef struct {
    pthread_mutex_t lock; pthread_cond_t freed;
    int count; jobject *buffers; int *busy;
} Slots;

static void slots_init(Slots *s, int count) {
    pthread_mutex_init(&s->lock, NULL); pthread_cond_init(&s->freed, NULL);
    s->count = count; s->buffers = calloc(count, sizeof(jobject)); s->busy = calloc(count, sizeof(int));
}

/* A direct buffer of at least size bytes for a free slot; waits while all are out, unless *stop. */
static int slots_take(JNIEnv *env, Slots *s, int size, volatile int *stop) {
    int i = -1;
    pthread_mutex_lock(&s->lock);
    while (!*stop) {
        for (i = 0; i < s->count && s->busy[i]; i++);
        if (i < s->count) break;
        pthread_cond_wait(&s->freed, &s->lock);
    }
    if (*stop || i >= s->count) i = -1; else s->busy[i] = 1;
    pthread_mutex_unlock(&s->lock);
    if (i < 0) return -1;
    if (!s->buffers[i] || (*env)->GetDirectBufferCapacity(env, s->buffers[i]) < size) {
        if (s->buffers[i]) (*env)->DeleteGlobalRef(env, s->buffers[i]);
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jobject b = (*env)->CallStaticObjectMethod(env, bb, (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), size);
        s->buffers[i] = (*env)->NewGlobalRef(env, b);
    }
    return i;
}

static void slots_give(Slots *s, int i, int all) {
    pthread_mutex_lock(&s->lock);
    for (int k = 0; k < s->count; k++) if (all || k == i) s->busy[k] = 0;
    pthread_cond_broadcast(&s->freed);
    pthread_mutex_unlock(&s->lock);
}

/* ---- FFmpegVideoDecoder: frames as planar Y, U, V (4:2:0), one slot each ---- */

typedef struct {
    AVFormatContext *fmt; AVStream *st; AVCodecContext *codec; AVFrame *frame; AVPacket *pkt;
    jobject callback; Slots slots;
    volatile int stop; int meta; volatile jlong seek;
} Decoder;

/* The decoder of a handle; NULL for -1, the handle of a file that could not be opened. */
#define DECODER(h) Decoder *d = (Decoder *) (intptr_t) h; if (h == -1) return

static void clear_decoder(JNIEnv *env, Decoder *d) {
    avcodec_free_context(&d->codec);
    avformat_close_input(&d->fmt);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
}

/* Hands the decoded frame to Java; 0 when interrupted. */
static int send_frame(JNIEnv *env, Decoder *d) {
    AVFrame *f = d->frame;
    const AVPixFmtDescriptor *desc = av_pix_fmt_desc_get(f->format);
    int planar420 = desc && desc->nb_components == 3 && (desc->flags & AV_PIX_FMT_FLAG_PLANAR)
        && desc->log2_chroma_w == 1 && desc->log2_chroma_h == 1 && !(desc->flags & AV_PIX_FMT_FLAG_BE);
    int depth = desc ? desc->comp[0].depth : 8, bytes = depth > 8 ? 2 : 1;
    jclass cls = (*env)->GetObjectClass(env, d->callback);
    jmethodID meta = (*env)->GetMethodID(env, cls, "onMetaReceived", "(IIIIIJJ)V");
    jmethodID decoded = (*env)->GetMethodID(env, cls, "onFrameDecoded", "(ILjava/nio/ByteBuffer;J)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!d->meta) {
        d->meta = 1;
        jlong start = stream_us(d->st, d->st->start_time);
        (*env)->CallVoidMethod(env, d->callback, meta,
            f->width, f->height, planar420 ? f->format : -1, depth, 0, start, start + duration_us(d->fmt, d->st));
    }
    if (!planar420 || d->stop) return 0;
    int cw = (f->width + 1) / 2, ch = (f->height + 1) / 2;
    int index = slots_take(env, &d->slots, (f->width * f->height + 2 * cw * ch) * bytes, &d->stop);
    if (index < 0) return 0;
    jobject buffer = d->slots.buffers[index];
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buffer);
    for (int p = 0; p < 3; p++) {
        int w = (p ? cw : f->width) * bytes, h = p ? ch : f->height;
        for (int y = 0; y < h; y++, dst += w) memcpy(dst, f->data[p] + (ptrdiff_t) y * f->linesize[p], w);
    }
    (*env)->CallVoidMethod(env, d->callback, decoded, index, buffer, stream_us(d->st, f->best_effort_timestamp));
    return 1;
}

JNIEXPORT jlong FN(FFmpegVideoDecoder, nativeInit)(JNIEnv *env, jobject self, jstring path, jint capacity, jobject callback) {
    AVFormatContext *fmt = NULL;
    const AVCodec *codec = NULL;
    int index = open_stream(env, path, AVMEDIA_TYPE_VIDEO, &fmt);
    if (index < 0) return -1;
    Decoder *d = calloc(1, sizeof(Decoder));
    d->fmt = fmt; d->st = fmt->streams[index]; d->seek = -1;
    if (!(codec = avcodec_find_decoder(d->st->codecpar->codec_id)) || !(d->codec = avcodec_alloc_context3(codec))
        || avcodec_parameters_to_context(d->codec, d->st->codecpar) < 0 || avcodec_open2(d->codec, codec, NULL) < 0) {
        clear_decoder(env, d); free(d);
        return -1;
    }
    d->frame = av_frame_alloc(); d->pkt = av_packet_alloc();
    d->callback = (*env)->NewGlobalRef(env, callback);
    slots_init(&d->slots, capacity > 0 ? capacity : 1);
    return (jlong) (intptr_t) d;
}

/* Decodes to the end (true) or an error (false); stopped by nativeInterrupt it has not failed (true). */
JNIEXPORT jboolean FN(FFmpegVideoDecoder, nativeDecode)(JNIEnv *env, jobject self, jlong h) {
    DECODER(h) JNI_FALSE;
    int eof = 0, ret = 0;
    while (d->codec && !d->stop) {
        if (d->seek >= 0) {
            jlong us = d->seek;
            d->seek = -1; eof = 0;
            seek_stream(d->fmt, d->st, us);
            avcodec_flush_buffers(d->codec);
            jclass cls = (*env)->GetObjectClass(env, d->callback);
            (*env)->CallVoidMethod(env, d->callback, (*env)->GetMethodID(env, cls, "onSeekPerformed", "(J)V"), us);
            (*env)->DeleteLocalRef(env, cls);
        }
        while ((ret = avcodec_receive_frame(d->codec, d->frame)) >= 0) {
            ret = send_frame(env, d);
            av_frame_unref(d->frame);
            if (!ret) return d->stop ? JNI_TRUE : JNI_FALSE;
        }
        if (ret == AVERROR_EOF) return JNI_TRUE;
        if (ret != AVERROR(EAGAIN)) return JNI_FALSE;
        if (!eof && av_read_frame(d->fmt, d->pkt) < 0) eof = 1;
        if (eof) avcodec_send_packet(d->codec, NULL);
        else if (d->pkt->stream_index == d->st->index) ret = avcodec_send_packet(d->codec, d->pkt);
        av_packet_unref(d->pkt);
        if (ret < 0 && ret != AVERROR(EAGAIN)) return JNI_FALSE;
    }
    return d->stop ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(FFmpegVideoDecoder, nativeSeekTo)(JNIEnv *env, jobject self, jlong h, jlong us) {
    DECODER(h);
    d->seek = us > 0 ? us : 0;
}

JNIEXPORT void FN(FFmpegVideoDecoder, nativeReleaseBuffer)(JNIEnv *env, jobject self, jlong h, jint index) {
    DECODER(h);
    slots_give(&d->slots, index, 0);
}

JNIEXPORT void FN(FFmpegVideoDecoder, nativeInterrupt)(JNIEnv *env, jobject self, jlong h) {
    DECODER(h);
    d->stop = 1;
    slots_give(&d->slots, -1, 0);
}

/* Closes the file and decoder; frames already handed out stay readable (their buffers are Java's). */
JNIEXPORT void FN(FFmpegVideoDecoder, nativeClear)(JNIEnv *env, jobject self, jlong h) {
    DECODER(h);
    clear_decoder(env, d);
    slots_give(&d->slots, -1, 1);
}
