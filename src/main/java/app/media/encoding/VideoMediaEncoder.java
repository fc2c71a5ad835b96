/*
 * Wraps a MediaCodec video encoder fed through an input Surface, using the given MediaFormat or a
 * fallback from RecordingParams. prepare must run before getInputSurface returns a surface or
 * drain is used. It picks an encoder through MediaCodecList by format and falls back to creation
 * by MIME type. It then configures the codec, creates the input surface and starts it, retrying
 * once after a recoverable CodecException. drain notifies the callback after every drain. close
 * releases the surface before the base class releases the codec.
 */
package app.media.encoding;

import app.media.MediaUtils;
import app.media.RecordingParams;
import timing.EncoderCallback;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;

/**
 * Wraps a video media codec.
 */
class VideoMediaEncoder extends MediaEncoder {

    private final MediaFormat format;
    private Surface inputSurface;

    VideoMediaEncoder(MediaEncoder2 mux,EncoderCallback callback,
                      MediaFormat format,
                      Size frameSize,float frameRate,boolean isPreview){
        super(mux,callback);
        // A null format means a fallback is built from the preview flag, frame size and frame
        // rate.
        this.format = (format!=null) ? format : RecordingParams.createFallbackVideoFormat(isPreview,frameSize,frameRate);
    }

    private MediaCodec createEncoder(MediaFormat format){
        Log.d(TAG,"Video. Create encoder with format = "+format);
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);

        MediaCodec codec = null;
        try {
            // findEncoderForFormat returns null when no encoder matches, and createByCodecName
            // then throws NullPointerException, which is why that is caught here.
            String name = list.findEncoderForFormat(format);
            codec = MediaCodec.createByCodecName(name);
            Log.d(TAG, "Created encoder with format = " + codec.getName());
        }catch(MediaCodec.CodecException | IOException | NullPointerException error){
            String info = MediaUtils.describeCodecs(list);
            Log.d(TAG,"Error while creating encoder by codecName and format = "+
                    format+".\n Supported media codecs = ["+info+"\n]",error);
        }

        // Fallback by MIME type. An encoder that does not report support for the format is only
        // warned about and is still used.
        if(codec==null){
            String mime = format.getString(MediaFormat.KEY_MIME);
            try {
                Log.d(TAG,"Trying to create encoder by mime type = "+mime);
                codec = MediaCodec.createEncoderByType(mime);
                if(!MediaUtils.isVideoFormatSupported(codec,format)){
                    Log.w(TAG, "Video Encoding might cause issues: encoder "+
                            codec.getName()+" does not support MediaFormat = "+format);
                }
            }catch(MediaCodec.CodecException | IOException error){
                Log.e(TAG,"Error while creating encoder by type = "+mime,error);
            }
        }
        // Null when both lookups fail; prepare turns that into an IllegalStateException.
        return codec;
    }

    private String describeError(MediaCodec.CodecException error){
        String baseMessage = "MediaCodec exception:\nDiagnostic info: "+error.getDiagnosticInfo();
        // CodecException.getErrorCode exists only from API 23.
        if(Build.VERSION.SDK_INT>=23){
            baseMessage+="\nError code: "+ error.getErrorCode();
        }
        return baseMessage;
    }

    @Override
    public void close() {
        if (inputSurface != null) {
            inputSurface.release();
        }
        super.close();
    }

    @Override
    boolean drain(DrainMode mode) {
        boolean drain = super.drain(mode);
        // onDrained fires after every drain, whether it succeeded or not.
        if(listener!=null) listener.onDrained();
        return drain;
    }

    Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    protected boolean isVideo() {
        return true;
    }

    public void prepare() {
        Log.d(TAG,"Video. prepare");
        this.codec = createEncoder(format);
        if (codec == null) {
            throw new IllegalStateException("Failed to create encoder");
        }

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            Log.d(TAG,"Video. prepare -> start");
            codec.start();
        }catch(MediaCodec.CodecException error){
            // A non-recoverable error is logged with diagnostics and rethrown. A recoverable one
            // gets a single stop, reconfigure, new surface and start, and any second failure
            // propagates.
            if(!error.isRecoverable()){
                Log.e(TAG, describeError(error));
                throw error;
            }
            codec.stop();
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = codec.createInputSurface();
            Log.d(TAG,"Video. recovery -> start");
            codec.start();
        }
    }
}
