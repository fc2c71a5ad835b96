/*
 * Loads images from a Uri into ImageView targets, or as a Bitmap, through one Glide RequestManager
 * chosen at construction from the given fragment, view or context. Each load method builds a fresh
 * RequestOptions, changes it in place, and then applies it to a request. The two private listeners
 * pass results on to caller callbacks. Both return false, so Glide still puts the image on the
 * view.
 */
package app.json

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.effects.media.ImageLoader
import app.resources.R.drawable as AppResources
import app.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey

class GlideImageLoader(
    context: Context? = null,
    view: View? = null,
    fragment: Fragment? = null
) : ImageLoader {

    /**
     * Fragment wins over view and view wins over context, so requests follow the most specific
     * lifecycle given; if all three are null, context!! throws NullPointerException at
     * construction.
     */
    private val requestManager: RequestManager = when {
        fragment != null -> Glide.with(fragment)
        view != null -> Glide.with(view)
        context is FragmentActivity -> Glide.with(context)
        context is Activity -> Glide.with(context)
        else -> Glide.with(context!!)
    }

    override fun loadInto(view: ImageView, uri: Uri, onResourceReady: (Drawable) -> Unit) {
        val options = RequestOptions().placeholder(AppResources.ic_gif_placeholder)
        // The loaded image cross-fades in over the placeholder.
        val transition = DrawableTransitionOptions.withCrossFade(
            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        )
        // The listener reports only GIF results; other drawables still appear in the view, but
        // onResourceReady is never called for them.
        requestManager.load(uri).apply(options).transition(transition)
            .listener(DrawableReadyListener(onReady = onResourceReady)).into(view)
    }

    /**
     * Blocks the calling thread in get() until Glide decodes the bitmap; a failed load is thrown
     * from get() rather than returned as null.
     */
    override fun loadBitmap(uri: Uri, skipCache: Boolean): Bitmap? {
        val options = RequestOptions()
        // The return values are ignored because these calls change the options in place; turning
        // off both disk and memory caching forces a fresh fetch and decode.
        if (skipCache) {
            options.diskCacheStrategy(DiskCacheStrategy.NONE)
            options.skipMemoryCache(true)
        }
        val bitmap: Bitmap = requestManager.asBitmap().load(uri).apply(options).submit().get()
        return ImageUtils.prepareBitmap(bitmap)
    }

    /**
     * Decodes at the given width and height; fitCenter is added only when the flag is true, and
     * otherwise no explicit transformation is set.
     */
    override fun loadImageSized(view: ImageView, uri: Uri, fitCenter: Boolean, width: Int, height: Int) {
        // The flag is part of the cache key, so each value gets its own cached entry
        requestManager.load(uri).apply(
            RequestOptions().signature(ObjectKey(fitCenter)).override(width, height)
                .let { if (fitCenter) it.fitCenter() else it }
        ).into(view)
    }

    override fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        cornerRadiusPx: Int,
        onResourceReady: (Drawable) -> Unit,
        onFailed: () -> Unit
    ) {
        val options = RequestOptions()
        // A later transform call replaces the earlier one, so a positive cornerRadiusPx gives
        // center crop with rounded corners even when isCircle is true; for example, isCircle true
        // with radius 8 gives rounded corners, not a circle.
        options.transform(if (isCircle) CircleCrop() else CenterCrop())
        if (cornerRadiusPx > 0) {
            options.transform(CenterCrop(), RoundedCorners(cornerRadiusPx))
        }
        errorPlaceholderRes?.let { options.error(it) }
        placeholderRes?.let { options.placeholder(it) }
        // A copy at 1% of the full size loads first and shows until the full image is ready.
        requestManager.load(uri).apply(options).thumbnail(0.01f)
            .listener(ResultListener(onFailed = onFailed, onReady = onResourceReady)).into(view)
    }

    override fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        cornerRadiusPx: Int,
        skipCache: Boolean,
        timeoutMs: Int
    ) {
        val options = RequestOptions()
        // A zero or negative timeoutMs keeps Glide's default timeout.
        if (timeoutMs > 0) {
            options.timeout(timeoutMs)
        }
        when {
            // The first match wins: circle beats corners, corners beat the view's CENTER_INSIDE
            // scale type, and center crop is the fallback; for example, isCircle true with radius
            // 8 gives a circle.
            isCircle -> options.transform(CenterCrop(), CircleCrop())
            cornerRadiusPx > 0 -> options.transform(CenterCrop(), RoundedCorners(cornerRadiusPx))
            view.scaleType == ImageView.ScaleType.CENTER_INSIDE -> options.transform(CenterInside())
            else -> options.transform(CenterCrop())
        }
        errorPlaceholderRes?.let { options.error(it) }
        placeholderRes?.let { options.placeholder(it) }
        // This bypasses the caches in the same way as loadBitmap.
        if (skipCache) {
            options.diskCacheStrategy(DiskCacheStrategy.NONE)
            options.skipMemoryCache(true)
        }
        requestManager.load(uri).apply(options).into(view)
    }

    /**
     * Passes both success and failure to the caller; each method returns false, so Glide still
     * sets the drawable or the error placeholder on the target as usual.
     */
    private class ResultListener(
        private val onFailed: () -> Unit,
        private val onReady: (Drawable) -> Unit
    ) : RequestListener<Drawable> {

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            onReady(resource)
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            onFailed()
            return false
        }
    }

    /**
     * Reports only GIF results and ignores failures, again returning false so Glide's default
     * display goes on.
     */
    private class DrawableReadyListener(
        private val onReady: (Drawable) -> Unit
    ) : RequestListener<Drawable> {

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            if (resource is GifDrawable) {
                onReady(resource)
            }
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }
}
