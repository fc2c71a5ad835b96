/*
 * Diagnostic helpers around Android's MediaCodec APIs: listing codecs, logging encoder
 * capabilities per MIME type, reading a format's frame rate, and checking whether a video encoder
 * accepts a format. isVideoFormatSupported uses getFormatFrameRate, with the RecordingParams
 * default as fallback. It logs every capability range it can read and tolerates capability lookups
 * that throw IllegalArgumentException. All methods are static and keep no state.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    public static String describeCodecs(MediaCodecList mediaCodecList) {
        // Produces one line per codec, each starting with a newline, in the form "index - name;
        // [types]".
        StringBuilder sb = new StringBuilder();
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            String[] types = codecInfo.getSupportedTypes();

            sb.append('\n')
                    .append(i).append(" - ")
                    .append(codecInfo.getName())
                    .append("; ")
                    .append(Arrays.toString(types));
        }
        return sb.toString();
    }

    public static boolean isVideoFormatSupported(MediaCodec videoEncoder, MediaFormat format) {
        String type = format.getString(MediaFormat.KEY_MIME);
        float frameRate = getFormatFrameRate(format);
        // -1 is getFormatFrameRate's marker for an unreadable frame rate; the 30 fps default is
        // used instead.
        if (frameRate == -1) {
            frameRate = RecordingParams.getDefaultFrameRate();
        }

        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        Log.d(TAG, "Check video codec encoding capabilities. "
                + "\n media format = " + format
                + "\n type = " + type + ", width = " + width + ", height = " + height + ", frame rate = " + frameRate);

        MediaCodecInfo encoderInfo = videoEncoder.getCodecInfo();
        MediaCodecInfo.CodecCapabilities capabilities;
        try {
            // throws IllegalArgumentException if type is not supported
            capabilities = encoderInfo.getCapabilitiesForType(type);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot get codec capabilities by type = " + type, e);
            return false;
        }

        MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();

        // The ranges gathered from here on only go into the log and do not affect the result.
        String frameRatesRange = "" + videoCaps.getSupportedFrameRates();

        String frameRatesBySizeRange = null;
        try {
            // Stays null in the log when the codec rejects this size.
            frameRatesBySizeRange = "" + videoCaps.getSupportedFrameRatesFor(width, height);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot get supported frame rates by size : "
                    + "width = " + width + ", height = " + height, e);
        }

        String heightsRange = "" + videoCaps.getSupportedHeights();
        String widthsRange = "" + videoCaps.getSupportedWidths();

        String achievableFrameRatesFor = null;
        try {
            // Only queried on API 23 and later; older releases log null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                achievableFrameRatesFor = "" + videoCaps.getAchievableFrameRatesFor(width, height);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot get supported frame rates by size : "
                    + "width = " + width + ", height = " + height, e);
        }

        String maxSupportedInstances = "not available";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            maxSupportedInstances = "" + capabilities.getMaxSupportedInstances();
        }

        Log.v(TAG, "Supported video capabilities: "
                + "\n frame rates range = " + frameRatesRange
                + "\n frame rates by size = " + frameRatesBySizeRange
                + "\n heights range = " + heightsRange
                + "\n widths range = " + widthsRange
                + "\n achievable frame rates = " + achievableFrameRatesFor
                + "\n max supported instances = " + maxSupportedInstances);

        boolean isFormatSupported = false;
        try {
            // Treated as unsupported when the format check itself throws.
            isFormatSupported = capabilities.isFormatSupported(format);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot check if format is supported. "
                    + "Format = " + format, e);
        }

        boolean areSizeAndRateSupported = videoCaps.areSizeAndRateSupported(width, height, frameRate);

        boolean isSizeSupported = videoCaps.isSizeSupported(width, height);

        Log.v(TAG, "Codec = " + encoderInfo.getName() + " has support:"
                + "\n full media format = " + isFormatSupported
                + "\n video size and frame rate = " + areSizeAndRateSupported
                + "\n video size = " + isSizeSupported);

        // Passing any one of the three checks counts as supported, so a codec that accepts the
        // size but not the frame rate still returns true.
        return (areSizeAndRateSupported || isFormatSupported || isSizeSupported);
    }

    public static float getFormatFrameRate(MediaFormat format) {
        float frameRate;
        try {
            // KEY_FRAME_RATE may be stored as a float or an int. The float read comes first, and a
            // ClassCastException retries it as an int.
            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e1) {
            try {
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Throwable e2) {
                // -1 is returned when neither read works; exceptions other than ClassCastException
                // from the float read are not caught here.
                frameRate = -1;

                Log.e(TAG, "Unknown value type of 'MediaFormat.KEY_FRAME_RATE'", e2);
            }
        }
        return frameRate;
    }

    public static void logEncoderMimes(MediaCodecList encoderList, String[] mimes) {
        MediaCodecInfo[] infos = encoderList.getCodecInfos();

        // A null or empty codec list only logs a warning.
        if (infos == null || infos.length == 0) {
            Log.w(TAG, "No supported media codecs!");
            return;
        }

        for (int i = 0; i < infos.length; i++) {
            MediaCodecInfo info = infos[i];
            if (!info.isEncoder())
                continue; // skip decoders

            for (String mime : mimes) {
                // Logs one line per encoder and MIME pair; the bracketed index is the position in
                // the full list, with decoders counted.
                CodecInfoDescriber infoDescriber = new CodecInfoDescriber(info, mime);
                Log.d(TAG, "[" + i + "] mime = " + mime + "; " + infoDescriber.describe());
            }
        }
    }
}
