/*
 * Encodes each export segment into its own video file by decoding its source ranges one after
 * another into an encoder input surface. export hands the list to transcodeSegments, which for
 * each segment creates a muxer and an encoder. It then runs a VideoTrimmer per range with a
 * running time offset, so the ranges follow each other in the output, measures the finished file
 * and returns one record per file. cancel sets a volatile flag that is checked before each segment
 * and each range, and every failure path releases the shared EGL core before throwing
 * ProcessingException.
 */
package app.video.export;

import app.error.ProcessingException;
import app.gl.EglCore;
import app.gl.EncoderInput;
import app.gl.GlUtils;
import app.media.MediaDurationProvider;
import app.media.RecordingParams;
import app.media.encoding.EncoderConfig;
import app.media.encoding.MediaEncoder2;
import app.media.encoding.TrackAdapter;
import app.media2.VideoDrawParams;
import app.effects.media.RecordingType;
import app.ui2.TimeUtils;
import app.video.VideoRecordRange;
import rendering.FrameRenderer;
import timing.MuxerWriter;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class VideoExporter {
    private final VideoDecoderFactory playerFactory;
    private final MediaDurationProvider metadataReader;
    private final Context context;
    /**
     * Volatile so a write from cancel on another thread is seen by the export loop; it is only
     * polled between segments and ranges, so a trim already running completes before cancellation
     * takes effect.
     */
    private volatile boolean canceled = false;

    public VideoExporter(Context context, VideoDecoderFactory playerFactory, MediaDurationProvider metadataReader) {
        this.context = context;
        this.playerFactory = playerFactory;
        this.metadataReader = metadataReader;
    }

    /**
     * Same state as the single-frame export: no culling, depth test or blending, a full-size
     * viewport and a transparent black clear colour.
     */
    private static void configureGl(Size size) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 0);
    }

    private List<VideoRecordRange> transcodeSegments(List<ExportSegment> videos) throws ProcessingException {
        List<VideoRecordRange> result = new ArrayList<>(videos.size());

        // One EGL core serves all segments; each segment's encoder surface is created on it, and
        // it is released on every exit path.
        final EglCore eglCore = new EglCore(null, 2);

        for (ExportSegment video : videos) {
            if (canceled) {
                eglCore.release();
                throw new ProcessingException("Canceled", null);
            }
            Size size = video.size;
            String videoPath = video.file.getAbsolutePath();
            boolean isImage = video.isImage;
            List<VideoRecordRange> segments = video.segments;

            // A fresh muxer per segment, shared by that segment's encoder and all of its
            // VideoTrimmers.
            MuxerWriter muxer = new MuxerWriter();
            // encoder input
            GlUtils.checkGlError("Prepare GL in Export Thread");
            // Image segments get a configuration without audio, which makes VideoTrimmer skip
            // audio delivery.
            EncoderConfig encoderConfig = isImage
                    ? EncoderConfig.noAudio()
                    : EncoderConfig.withAudio(Uri.EMPTY);
            MediaEncoder2 mediaEncoder;

            try {
                // The output path is the segment's file, and the fallback format uses its size and
                // reencode flag; any exception from construction or prepare aborts the whole
                // export.
                mediaEncoder = new MediaEncoder2(null,
                        new TrackAdapter(encoderConfig.getTracks()),
                        videoPath,
                        encoderConfig,
                        muxer,
                        0L,
                        1.0F,
                        RecordingParams.createFallbackVideoFormat(
                                video.reencode,
                                size,
                                1.0F),
                        size,
                        video.reencode);
                mediaEncoder.prepare();
            } catch (Exception e) {
                eglCore.release();
                throw new ProcessingException("Cannot create video!", e);
            }

            EncoderInput videoInput = new EncoderInput(eglCore, mediaEncoder.getInputSurface(), true);
            mediaEncoder.startRecording();
            // activate input
            videoInput.makeCurrent();

            // GL state belongs to the current context, so it is set only after the encoder surface
            // has been made current.
            configureGl(size);
            FrameRenderer renderer = new FrameRenderer();
            // Output start of the next range in microseconds: after ranges trimmed to 2,000,000
            // and 1,500,000, the third begins at 3,500,000.
            long baseTimeUs = 0;
            for (VideoRecordRange timelineItem : segments) {
                if (canceled) {
                    mediaEncoder.stopRecording();
                    mediaEncoder.waitForFinish();
                    eglCore.release();
                    renderer.release();
                    videoInput.release();
                    throw new ProcessingException("Canceled", null);
                }
                Uri uri = timelineItem.getSourceUri();

                // Play positions are converted from milliseconds to microseconds, and baseTimeUs
                // shifts this range's timestamps to follow the earlier ranges.
                final VideoTrimmer trimWorker = new VideoTrimmer(context,
                        playerFactory,
                        baseTimeUs,
                        TimeUtils.millisToMicros(timelineItem.getPlayFromMs()),
                        TimeUtils.millisToMicros(timelineItem.getPlayToMs()),
                        encoderConfig,
                        uri,
                        mediaEncoder,
                        videoInput,
                        muxer,
                        renderer,
                        size,
                        timelineItem.getRotation(),
                        timelineItem.getDrawParams()
                );
                trimWorker.trim();
                // null means the range kept no frame at or after its start, or decoding failed;
                // the encoder is stopped and waited on before the GL objects are released and the
                // export aborts.
                Long timeUs = trimWorker.getTrimmedDurationNs();
                if (timeUs == null) {
                    mediaEncoder.stopRecording();
                    mediaEncoder.waitForFinish();
                    videoInput.release();
                    renderer.release();
                    eglCore.release();
                    throw new ProcessingException("Could not process video = " + uri, null);
                }
                baseTimeUs += timeUs;
            }
            // End input
            mediaEncoder.stopRecording();
            mediaEncoder.waitForFinish();
            videoInput.release();
            renderer.release();
            try {
                // lets the IOException clause compile
                if (false) {
                    throw (IOException) null;
                }
                // The finished file is read back for its real duration, and the record spans all
                // of it with default draw params and no rotation.
                Uri resultUri = Uri.fromFile(new File(videoPath));
                long durationMs = metadataReader.getDurationMs(context, resultUri, null);
                result.add(
                        new VideoRecordRange(
                                new ParcelUuid(UUID.randomUUID()),
                                durationMs,
                                1.0F,
                                resultUri,
                                "video/mp4",
                                0L,
                                durationMs,
                                Rotation.ROTATION_0,
                                VideoDrawParams.getDefault(),
                                RecordingType.GALLERY,
                                null,
                                false,
                                Uri.EMPTY,
                                1.0F,
                                true
                        )
                );
            } catch (IOException | IllegalArgumentException e) {
                eglCore.release();
                throw new ProcessingException("Cannot create video!", e);
            }
        }
        // The result holds one entry per segment in input order; an empty input gives an empty
        // list after the EGL core is released.
        eglCore.release();
        return result;
    }

    public void cancel() {
        canceled = true;
    }

    public List<VideoRecordRange> export(List<ExportSegment> videos) throws ProcessingException {
        return transcodeSegments(videos);
    }

    public static final class ExportSegment {
        private final List<VideoRecordRange> segments;
        private final File file;
        private final boolean isImage;
        private final Size size;
        private final boolean reencode;

        public ExportSegment(List<VideoRecordRange> segments, File file, boolean imageMode, Size normalizedSize, boolean reencode) {
            this.segments = segments;
            this.file = file;
            this.isImage = imageMode;
            this.size = normalizedSize;
            this.reencode = reencode;
        }

        /**
         * Equality compares the image flag, ranges, file and size but not reencode; hashCode uses
         * the same four fields, so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) return true;
            if (o == null || ExportSegment.class != o.getClass()) {
                result = false;
            } else {
                ExportSegment that = (ExportSegment) o;
                result = isImage == that.isImage
                        && segments.equals(that.segments)
                        && file.equals(that.file)
                        && size.equals(that.size);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return Objects.hash(segments, file, isImage, size);
        }
    }
}
