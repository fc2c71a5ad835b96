/*
 * Holds the recording and export parameters: fixed audio settings (16-bit stereo AAC at 48000 Hz),
 * a default of 30 fps video, audio timing helpers, bitrate formulas and MediaFormat builders.
 * createPreferredVideoFormat and createFallbackVideoFormat both go through
 * createVideoFormatForConfig. That method tries a CodecConfig's candidate codecs in order and
 * returns the first format an installed encoder accepts, or else an H.264 fallback format.
 * createVideoFormat fills in the size, color format, rates, bitrate, profile, level and I-frame
 * interval.
 */
package app.media;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import java.util.concurrent.TimeUnit;

import app.ui2.ResizeModeMapper;
import app.ui2.TimeUtils;

public final class RecordingParams {
    private static final String TAG = "RecordingParams";

    public static int getBytesPerSample() {
        return 2;
    }

    public static int getBitDepthBytes() {
        return getBytesPerSample();
    }

    public static String getAudioMimeType() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    public static int getAudioSampleRate() {
        return 48000;
    }

    public static int getFrameAlignment() {
        return 4;
    }

    /**
     * Rounds down to a multiple of 4, e.g. 21333 becomes 21332; values that are already multiples
     * are unchanged.
     */
    private static long alignToFrameSize(long timeMicros) {
        return timeMicros - (timeMicros % getFrameAlignment());
    }

    public static int getChannelMask() {
        return AudioFormat.CHANNEL_IN_STEREO;
    }

    public static int getChannelCount() {
        return 2;
    }

    public static long audioFrameDurationMicros(int audioFrameSizeBytes) {
        // For a 4096-byte buffer: 4096 / (2 × 2) = 1024 sample frames, and 1024 × 1_000_000 /
        // 48000 = 21333 µs, which aligns to 21332. The multiplication is done in long, so it does
        // not overflow an int.
        int numFrames = audioFrameSizeBytes / (getBytesPerSample() * getChannelCount());
        long totalMicros = numFrames * TimeUnit.SECONDS.toMicros(1) / getAudioSampleRate();
        return alignToFrameSize(totalMicros);
    }

    public static long audioFrameDurationNanos(int audioFrameSizeBytes) {
        int numFrames = audioFrameSizeBytes / (getBytesPerSample() * getChannelCount());
        // The same 4096-byte buffer gives 21_333_333 ns here, which aligns to 21_333_332.
        long totalNanos = numFrames * TimeUnit.SECONDS.toNanos(1) / getAudioSampleRate();
        return alignToFrameSize(totalNanos);
    }

    public static int toVideoFrameCount(long videoTimePeriodNanos) {
        // Multiplies the nanosToSeconds value by 192000 bytes per second (2 × 2 × 48000), then
        // rounds and aligns to 4, so the result is a PCM byte count; 0.5 s would give 96000.
        int floor = (int) Math.round(
                TimeUtils.nanosToSeconds(videoTimePeriodNanos) * getBytesPerSample()
                        * getChannelCount()
                        * getAudioSampleRate()
        );
        long aligned = alignToFrameSize(floor);
        return (int) aligned;
    }

    public static int getAudioBitrate() {
        return 192;
    }

    public static int getDefaultFrameRate() {
        return 30;
    }

    public static MediaFormat createVideoFormat(Size size, VideoCodec codec, float speed, boolean isExportVideo, boolean useHevcIfPossible) {
        Log.d("RecordingParams", "Create video format: "
                + "size = " + size
                + ", codec = " + codec
                + ", speed = " + speed
                + ", isExport = " + useHevcIfPossible);

        MediaFormat format = MediaFormat.createVideoFormat(
                codec.getMimeType(),
                size.getWidth(),
                size.getHeight()
        );

        // Surface color format means frames are supplied through an input surface, as
        // VideoEncoderWrapper does.
        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        format.setInteger(MediaFormat.KEY_FRAME_RATE, getDefaultFrameRate());
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, getDefaultFrameRate());
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeVideoBitrate(
                size.getWidth(),
                size.getHeight(),
                codec,
                speed,
                isExportVideo
        ));

        // The profile is set only when both profile and level are known; the level is added only
        // on API 23 and later.
        if (codec.getProfile() != null && codec.getLevel() != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, codec.getProfile());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                format.setInteger(MediaFormat.KEY_LEVEL, codec.getLevel());
            }
        }

        float iFrameIntervalSecs;
        if (useHevcIfPossible) {
            iFrameIntervalSecs = 2;
        } else {
            iFrameIntervalSecs = 1.0f / 6;
        }

        // Before API 25 the interval must be an int. 1/6 s rounds to 0 and is raised to 1 s, while
        // 2 s stays 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSecs);
        } else {
            int iFrameIntervalSec = Math.max(1, Math.round(iFrameIntervalSecs));
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalSec);
        }

        return format;
    }

    public static MediaFormat createAudioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(
                getAudioMimeType(),
                getAudioSampleRate(),
                getChannelCount()
        );


        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
        );
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, getChannelMask());
        // 131072 bps, the same amount that computeBitrateWithAudio adds for audio.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannelCount());
        // The maximum input size reuses the sample-rate value, 48000 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getAudioSampleRate());

        return format;
    }

    private static int computeVideoBitrate(
            int width,
            int height,
            VideoCodec codec,
            float speed,
            boolean isExportVideo
    ) {
        int kbps;
        if (isExportVideo) {
            // For a 1920×1080 export: 2_073_600 × 16 / 9 / 175 × 1024 ≈ 21_570_706, used directly
            // as bits per second.
            kbps = Math.round((float) height * width * 16f / 9f / 175f * 1024);
        } else {
            int minSize = Math.min(height, width);
            kbps = ResizeModeMapper.findValueBySize(minSize);
            // -1 means the size has no table entry; the formula then uses the shorter side
            // squared, so 1080 gives about 12_133_522.
            if (kbps == -1) {
                kbps = Math.round((float) minSize * minSize * 16f / 9f / 175f * 1024);
            }
            if (codec == VideoCodec.H265_MAIN) {
                // The compound division by 1.5 truncates the result back to an int.
                kbps /= 1.5;
            }
        }
        // scaled by 3/4 of the speed change, i.e. 0.5x = 62.5%, 1x = 100%, 2x = 175%
        int bps = Math.round(kbps + kbps * (speed - 1) * 3 / 4);
        return bps;
    }

    public static int computeBitrateWithAudio(int width, int height, float speed) {
        int bps = computeVideoBitrate(width, height, VideoCodec.H264_BASELINE, speed, false);
        // video + audio bitrate
        return bps + 128 * 1024;
    }

    public static MediaFormat createPreferredVideoFormat(
            Size size,
            boolean allowHevc,
            float speed,
            boolean isExportVideo
    ) {
        // isExportVideo becomes isHiRes, and experimental codec configurations are allowed.
        return createVideoFormatForConfig(size, allowHevc, speed, isExportVideo, true);
    }

    private static MediaFormat createVideoFormatForConfig(
            Size size,
            boolean useHevcIfPossible,
            float speed,
            boolean isHiRes,
            boolean allowExperimentalCodecs) {
        CodecConfig config;
        if (allowExperimentalCodecs) {
            // The caller's HEVC preference picks the configuration; without experimental codecs it
            // is always BASELINE.
            config = CodecConfig.fromPreference(useHevcIfPossible);
        } else {
            config = CodecConfig.BASELINE;
        }

        String codecConfigName = config.name();
        Log.d(TAG, "Preferred codec configuration = " + codecConfigName);

        VideoCodec[] candidates = config.getCodecs();

        MediaCodecList encoderList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        // Only logs which encoders cover the configuration's MIME types; the loop below does not
        // use the result.
        MediaUtils.logEncoderMimes(encoderList, config.getMimeTypes());

        for (VideoCodec codec : candidates) {
            String codecName = codec.name();
            // The fifth argument is allowExperimentalCodecs, so the preferred path gets a 2 s
            // I-frame interval and the fallback path gets 1/6 s, whatever the HEVC preference.
            MediaFormat format = createVideoFormat(size, codec, speed, isHiRes, allowExperimentalCodecs);

            // Null means no installed encoder accepts this format, and the next candidate is
            // tried.
            String name = encoderList.findEncoderForFormat(format);

            Log.d(TAG, "Trying to find optimal encoder by codec = " + codecName);
            if (name != null) {
                Log.d(TAG, "Found optimal encoder = " + name);
                return format;
            } else {
                Log.w(TAG, "Cannot use preferred codec configuration = " + codecConfigName
                        + ", mime = " + codec.getMimeType()
                        + ".Downgrade!");
            }
        }

        // The fallback format is returned without checking whether an encoder accepts it.
        VideoCodec codec = VideoCodec.H264_BASELINE_FALLBACK;
        Log.w(TAG, "Fallback to codec = " + codec.name());
        return createVideoFormat(size, codec, speed, isHiRes, allowExperimentalCodecs);
    }

    public static MediaFormat createFallbackVideoFormat(boolean useHevcIfPossible, Size size, float speed) {
        // Always uses the BASELINE configuration with the non-export bitrate formula.
        return createVideoFormatForConfig(size, useHevcIfPossible, speed, false, false);
    }
}
