/*
 * Shows one child view per effect in a set and keeps each placed over a viewport. Positions are
 * converted between screen-sized coordinates (from ActionCallback.getScreenSize) and viewport
 * pixels. setEffects diffs the incoming set against the tagged children, updates or creates views,
 * and stacks them by creation time. Gestures on each view move, scale, rotate or delete it and
 * report the result through onActionCallback. touchTargetView lets only one image view be handled
 * at a time. setPosition shows or hides each view by its timeline range. onActionCallback and
 * screenViewport must be set before views can be sized; setEffects waits for layout before
 * applying.
 */
package com.fenriro.sdk.veui.ui.widget

import res.R.drawable as AppResources
import res.R.attr as AttrRes
import res.R.dimen as DimenRes
import res.R.id as DraftIds
import res.R.layout as DraftLayouts
import res.R.styleable as Styleable
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.effects.media.ImageLoader
import blur.BlurView
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import gesture.GestureDetector
import files.AnimatorUtils
import files.ToastUtils
import app.fennenor.FenneNorFilter
import app.ui2.toInt
import app.gl.Viewport
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A FrameLayout that inflates its own layout, which holds the delete image; every other child
 * carries its effect in the effectTag view tag.
 */
class BoardView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    /**
     * Host hooks. getScreenSize is the reference size for every coordinate conversion, so the
     * callback must be set before any view is created or measured.
     */
    interface ActionCallback {

        fun getScreenSize(): Size

        fun onEffectStarted(effect: FenneNor)

        fun onEffectMoved(effect: FenneNor, params: FenneNorCoordinatesParams)

        /**
         * Receives null when a touch lands outside every child, so the host can clear its
         * selection.
         */
        fun onEffectSelected(effect: FenneNor?)

        fun onEffectReleased(effect: FenneNor, params: FenneNorCoordinatesParams)

        fun onEffectRemoved(effect: FenneNor)
    }

    /**
     * Index 0 is the idle background color and index 1 the active color, filled in init from the
     * styled attributes.
     */
    private var backgroundColors = intArrayOf()
    var onActionCallback: ActionCallback? = null

    /**
     * requestLayout makes onLayout clip to the new viewport, and syncViews resizes existing views
     * or creates missing ones for the stored effects.
     */
    var screenViewport: Viewport? = null
        set(value) {
            field = value
            requestLayout()
            syncViews()
        }
    private var imageLoader: ImageLoader? = null

    /**
     * When false, onTouchGate passes no events to the gesture detectors of image views.
     */
    private var gesturesEnabled = true

    /**
     * Built on first use from the delete image's on-screen location, grown by deleteAreaPadding on
     * every side, and cached after that. Being in screen coordinates, it is compared with the raw
     * touch point in onMove.
     */
    private val deleteBtnRect: Rect by lazy(LazyThreadSafetyMode.NONE) {
        val location = IntArray(2)
        val margin = context.resources.getDimensionPixelSize(DimenRes.deleteAreaPadding)
        findViewById<ImageView>(DraftIds.editorBoardDeleteImage).getLocationOnScreen(location)
        Rect(
            location[0] - margin,
            location[1] - margin,
            location[0] + findViewById<ImageView>(DraftIds.editorBoardDeleteImage).width + margin,
            location[1] + findViewById<ImageView>(DraftIds.editorBoardDeleteImage).height + margin
        )
    }
    private val clipRect = Rect()
    /**
     * Index 0 tints the delete icon normally and index 1 while a dragged view is over it.
     */
    private val deleteColors: IntArray
    private val deleteEnabled: Boolean
    /**
     * Last set applied by setEffects; syncViews walks it when the viewport changes.
     */
    private var effects: Set<FenneNor> = emptySet()
    /**
     * The image view whose gesture is in progress, or null; set in onStart and cleared in
     * onRelease.
     */
    private var touchTargetView: View? = null
    /**
     * Created on first use with a 250 ms ARGB fade between the two background colors;
     * animateBackground reuses and restarts it.
     */
    private val backgroundColorAnimator: ValueAnimator by lazy(LazyThreadSafetyMode.NONE) {
        ValueAnimator().apply {
            setIntValues(backgroundColors[0], backgroundColors[1])
            setEvaluator(ArgbEvaluator())
            addUpdateListener { valueAnimator ->
                setBackgroundColor(valueAnimator.animatedValue as Int)
            }
            duration = 250
        }
    }

    /**
     * Kept so that a new fade can cancel a running one before starting.
     */
    private var deleteAnimator: AnimatorSet? = null

    /**
     * Forces left-to-right layout, inflates the child layout so the delete image exists before it
     * is styled, and reads colors and flags, with transparent as the default color. The TypedArray
     * is recycled after use.
     */
    init {
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        inflate(context, DraftLayouts.boardView, this)
        val a = context.obtainStyledAttributes(attr, Styleable.BoardView)
        val startBg = a.getColor(Styleable.BoardView_activeBackgroundColor, Color.TRANSPARENT)
        // Stored as [backgroundColor, activeBackgroundColor], matching the index used in
        // animateBackground.
        backgroundColors = intArrayOf(a.getColor(Styleable.BoardView_backgroundColor, Color.TRANSPARENT), startBg)
        var deleteIconColor = a.getColor(Styleable.BoardView_deleteActiveColor, Color.TRANSPARENT)
        deleteColors = intArrayOf(a.getColor(Styleable.BoardView_deleteColor, Color.TRANSPARENT), deleteIconColor)
        val deleteIconRes = a.getResourceId(Styleable.BoardView_deleteIcon, AppResources.deleteIcon)
        findViewById<ImageView>(DraftIds.editorBoardDeleteImage).setImageResource(deleteIconRes)
        deleteEnabled = a.getBoolean(Styleable.BoardView_deleteEnabled, true)
        a.recycle()
    }

    fun setImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    fun setGesturesEnabled(enabled: Boolean) {
        gesturesEnabled = enabled
    }

    /**
     * Clips drawing to the viewport rectangle, e.g. a viewport at (0, 120) of 1080x1440 clips to
     * Rect(0, 120, 1080, 1560).
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        screenViewport?.let {
            clipRect.set(it.x, it.y, it.x + it.width, it.y + it.height)
            clipBounds = clipRect
        }
    }

    /**
     * Starts from the color currently shown, so a fade cut off halfway continues from where it
     * stopped and does not jump.
     */
    private fun animateBackground(hasTouch: Boolean) {
        val fromColor = backgroundColorAnimator.animatedValue as Int
        val toColor = backgroundColors[hasTouch.toInt()]
        backgroundColorAnimator.apply {
            cancel()
            setIntValues(fromColor, toColor)
            start()
        }
    }

    /**
     * Does nothing when deleteEnabled is false. Otherwise it fades the delete image in 250 ms. The
     * lambdas act only in their own direction: VISIBLE is set when showing and INVISIBLE when
     * hiding.
     */
    private fun updateDeleteButton(visible: Boolean) {
        if (!deleteEnabled) {
            return
        }
        deleteAnimator?.cancel()
        val targetAlpha = if (visible) 1f else 0f
        deleteAnimator = AnimatorUtils.play(
            arrayOf(
                AnimatorUtils.fadeTo(findViewById<ImageView>(DraftIds.editorBoardDeleteImage), targetAlpha)
            ),
            250L,
            { if (visible) findViewById<ImageView>(DraftIds.editorBoardDeleteImage).visibility = View.VISIBLE },
            { if (!visible) findViewById<ImageView>(DraftIds.editorBoardDeleteImage).visibility = View.INVISIBLE },
            0L,
            {}
        )
    }

    /**
     * Finds the child for each stored effect by tag equality. Image views get a new size and the
     * full transform. Blur views get a new size and position only, leaving their scale and
     * rotation as they are. Effects without a view get a new one, created GONE.
     */
    private fun syncViews() {
        for (effect in effects) {
            val child = children.firstOrNull {
                getEffectOf(it) == effect
            }
            if (child != null) {
                if (child is ImageView) {
                    child.layoutParams = createLayoutParams(effect)
                    child.applyTransform(effect.coordinates)
                } else if (child is BlurView) {
                    child.applyLayoutParams(createLayoutParams(effect))
                    child.applyTransform(effect.coordinates, changeScale = false, changeRotation = false)
                }
            } else {
                addView(
                    when (effect) {
                        is FenneNor.InteractionEffect -> createInteractionView(effect)
                        is FenneNor.StickerEffect -> createStickerView(effect)
                        is FenneNor.TextEffect -> createTextView(effect)
                        is FenneNor.BlurEffect -> createBlurView(effect)
                    }
                )
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            onEmptyAreaTouched(event)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Each child's hit rect is in this view's coordinates, which is what event.x and event.y use.
     * If any child contains the point, no deselection is reported.
     */
    private fun onEmptyAreaTouched(event: MotionEvent) {
        val hit = Rect()
        if (children.firstOrNull {
                it.getHitRect(hit)
                hit.contains(event.x.toInt(), event.y.toInt())
            } == null) {
            onActionCallback?.onEffectSelected(null)
        }
    }

    /**
     * Returns null for children without an effect tag, such as the delete image.
     */
    private fun getEffectOf(view: View) = view.getTag(DraftIds.effectTag) as? FenneNor

    private fun setEffectTag(view: View, effect: FenneNor) {
        view.setTag(
            DraftIds.effectTag, effect
        )
    }

    /**
     * Maps the effect's shape type to the BlurView shape and builds the view with the theme
     * resolved from blurViewTheme. The view starts GONE until setPosition shows it. Its own
     * BlurListener handles touches, not the gesture gate used by image views.
     */
    private fun createBlurView(effect: FenneNor.BlurEffect): BlurView {
        val shape = when (effect.shapeType) {
            is FenneNor.BlurEffect.ShapeType.Rectangle -> BlurView.Shape.Rectangle
            is FenneNor.BlurEffect.ShapeType.Oval -> BlurView.Shape.Oval
        }
        val themeId = ToastUtils.resolveAttr(
            context,
            AttrRes.blurViewTheme
        )
        val themedContext = ContextThemeWrapper(context, themeId)
        return BlurView(
            themedContext,
            shape,
            createLayoutParams(effect)
        ).apply {
            id = generateViewId()
            setEffectTag(this, effect)
            applyTransform(effect.coordinates, changeScale = false, changeRotation = false)
            visibility = View.GONE
            setActionCallback(BlurListener(this))
            isSelected = effect.isSelected
        }
    }

    /**
     * Every call in this class leaves animate false, so new views start GONE and setPosition
     * decides when they show.
     */
    private fun createInteractionView(
        effect: FenneNor.InteractionEffect,
        animate: Boolean = false
    ): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            setEffectTag(this, effect)
            layoutParams = createLayoutParams(effect)
            setImageBitmap(effect.bitmap)
            applyTransform(effect.coordinates)
            attachGestureDetector()
            visibility = if (animate) View.VISIBLE else View.GONE
        }
    }

    /**
     * The image is requested at the effect's screen-coordinate size, rounded. If setImageLoader
     * was never called, no image is loaded.
     */
    private fun createStickerView(effect: FenneNor.StickerEffect, animate: Boolean = false): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            setEffectTag(this, effect)
            layoutParams = createLayoutParams(effect)
            imageLoader?.loadImageSized(
                this,
                effect.uri,
                effect.isHiRes,
                effect.coordinates.width.roundToInt(),
                effect.coordinates.height.roundToInt()
            )
            applyTransform(effect.coordinates)
            attachGestureDetector()
            visibility = if (animate) View.VISIBLE else View.GONE
        }
    }

    /**
     * Shows the effect's pre-rendered bitmap; the text itself is not drawn here.
     */
    private fun createTextView(effect: FenneNor.TextEffect, animate: Boolean = false): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            setEffectTag(this, effect)
            layoutParams = createLayoutParams(effect)
            setImageBitmap(effect.bitmap)
            applyTransform(effect.coordinates)
            attachGestureDetector()
            visibility = if (animate) View.VISIBLE else View.GONE
        }
    }

    // Converts the effect size from screen coordinates into viewport pixels.
    private fun createLayoutParams(effect: FenneNor): ViewGroup.LayoutParams {
        val viewport = requireNotNull(screenViewport)
        val screenSize = getRequireActionCallback().getScreenSize()
        return FrameLayout.LayoutParams(
            (effect.coordinates.width / screenSize.width * viewport.width).roundToInt(),
            (effect.coordinates.height / screenSize.height * viewport.height).roundToInt()
        )
    }

    /**
     * Does nothing while screenViewport is null. Maps the effect position to view x/y and, unless
     * turned off, applies scale and rotation; computeCoordinates is the inverse.
     */
    private fun View.applyTransform(
        params: FenneNorCoordinatesParams,
        changeScale: Boolean = true,
        changeRotation: Boolean = true
    ) {
        screenViewport?.also { viewport ->
            val screenSize = getRequireActionCallback().getScreenSize()

            // Offset between the screen size and this board's size in screen units. Example:
            // screen 1080, viewport 540, board 600 gives 1080 - 600 * 1080 / 540 = -120.
            val viewWidth = screenSize.width.toFloat() -
                this@BoardView.width * screenSize.width.toFloat() / viewport.width.toFloat()
            val viewHeight = screenSize.height.toFloat() -
                this@BoardView.height * screenSize.height.toFloat() / viewport.height.toFloat()

            // Continuing the example, params.x 300 gives (300 + 60) / 1080 * 540 = 180 px.
            val normalizedX = (params.x - viewWidth / 2) / screenSize.width.toFloat() * viewport.width.toFloat()
            val normalizedY = (params.y - viewHeight / 2) / screenSize.height.toFloat() * viewport.height.toFloat()

            x = normalizedX
            y =  normalizedY
            if (changeScale) {
                scaleX = params.scale
                scaleY = params.scale
            }
            if (changeRotation) {
                rotation = params.rotation
            }
        }
    }

    /**
     * One instance per image view, made by attachGestureDetector, so lock and delete-area state
     * belong to that view alone.
     */
    private inner class GestureListener(
        private val view: View
    ) : GestureDetector.Listener {

        private var scaleLocked = false
        private var movementLocked = false
        /**
         * The delete button is offered only while neither the move lock nor the scale lock is on.
         */
        private val isTransformAllowed: Boolean
            get() = !movementLocked && !scaleLocked
        private var overDeleteArea = false
        /**
         * Holds the scale from the moment the view entered the delete area so it can be restored
         * on leaving.
         */
        private var scaleBeforeDelete = 1f

        /**
         * Multiplies the current scale by the gesture factor and clamps it. Example: 3.5 × 1.5 =
         * 5.25 becomes 4 for text and stays 5.25 otherwise.
         */
        override fun onScale(scale: Float) {
            // Text effects use a finer scale range than other effects
            val (minScale, maxScale) = if (getEffectOf(view) is FenneNor.TextEffect) {
                0.05f to 4f
            } else {
                0.2f to 10f
            }
            view.apply {
                val newScale = max(minScale, min(scaleX * scale, maxScale))
                scaleX = newScale
                scaleY = newScale
            }
        }

        /**
         * Claims the touch so onTouchGate blocks other views, and shows the delete button if
         * transforms are allowed. It also raises this view and then the delete image, so the icon
         * stays on top of the dragged view.
         */
        override fun onStart() {
            animateBackground(true)
            touchTargetView = view
            getEffectOf(view)?.also { effect ->
                onActionCallback?.onEffectStarted(effect)
            }
            updateDeleteButton(isTransformAllowed)
            overDeleteArea = false
            view.bringToFront()
            findViewById<ImageView>(DraftIds.editorBoardDeleteImage).bringToFront()
        }

        /**
         * The drag delta is passed through the view's matrix before being added to x and y;
         * mapVectors ignores translation, so only scale and rotation affect it. The delete area
         * check uses rX and rY as screen coordinates.
         */
        override fun onMove(dX: Float, dY: Float, rX: Float, rY: Float) {
            floatArrayOf(dX, dY).also {
                view.matrix.mapVectors(it)
                view.x += it[0]
                view.y += it[1]
                val wasOverDeleteArea = overDeleteArea
                overDeleteArea =
                    deleteEnabled && deleteBtnRect.contains(rX.roundToInt(), rY.roundToInt()) && isTransformAllowed
                // Records the scale only on entry, e.g. 1.8, so that leaving restores 1.8 and not
                // the temporary 0.5.
                if (overDeleteArea && !wasOverDeleteArea) {
                    scaleBeforeDelete = view.scaleX
                }
                // Shrinks the view to 0.5 while it is over the delete area, restores the previous
                // scale once it leaves, and keeps scaleY equal to scaleX.
                view.scaleX = if (overDeleteArea) 0.5f else if (wasOverDeleteArea) scaleBeforeDelete else view.scaleX
                view.scaleY = view.scaleX
                // Multiplies the delete icon by the active color while the view is over the area
                // and by the normal color otherwise.
                findViewById<ImageView>(
                    DraftIds.editorBoardDeleteImage
                ).setColorFilter(
                    deleteColors[overDeleteArea.toInt()],
                    PorterDuff.Mode.MULTIPLY
                )
            }
            // Reports the new position in screen coordinates on every move, if there is a viewport
            // and the view has an effect.
            screenViewport?.also { viewport ->
                getEffectOf(view)?.also { effect ->
                    onActionCallback?.onEffectMoved(effect, view.toCoordinatesParams(viewport))
                }
            }
        }

        /**
         * Adds the rotation without limit or wrapping.
         */
        override fun onRotate(degrees: Float) {
            view.apply {
                rotation += degrees
            }
        }

        /**
         * Releases the touch claim and hides the delete button. Dropping the view on the delete
         * area removes it and fires onEffectRemoved; otherwise the final coordinates go to
         * onEffectReleased.
         */
        override fun onRelease() {
            animateBackground(false)
            touchTargetView = null
            updateDeleteButton(false)
            if (overDeleteArea) {
                this@BoardView.removeEffectView(view)
            } else {
                screenViewport?.also { viewport ->
                    getEffectOf(view)?.also { effect ->
                        onActionCallback?.onEffectReleased(effect, view.toCoordinatesParams(viewport))
                    }
                }
            }
        }

        override fun onSelect() {
            getEffectOf(view)?.also { effect ->
                onActionCallback?.onEffectSelected(effect)
            }
        }

        /**
         * Each lock change re-evaluates isTransformAllowed, so the delete button hides while any
         * lock is on and returns when both are off.
         */
        override fun onScaleLock() {
            scaleLocked = true
            updateDeleteButton(isTransformAllowed)
        }

        override fun onScaleUnlock() {
            scaleLocked = false
            updateDeleteButton(isTransformAllowed)
        }

        override fun onMoveLock() {
            movementLocked = true
            updateDeleteButton(isTransformAllowed)
        }

        override fun onMoveUnlock() {
            movementLocked = false
            updateDeleteButton(isTransformAllowed)
        }

        /**
         * Converts from the view's layout size, not its scaled size; the scale travels separately
         * as scaleX.
         */
        private fun View.toCoordinatesParams(viewport: Viewport): FenneNorCoordinatesParams {
            return this@BoardView.computeCoordinates(
                viewport,
                width,
                height,
                x,
                y,
                scaleX,
                rotation
            )
        }
    }

    /**
     * Drives blur views. Unlike GestureListener, it does not set touchTargetView or show the
     * delete button, so blur views cannot be deleted by dragging.
     */
    private inner class BlurListener(
        private val view: BlurView
    ) : BlurView.Listener {
        override fun onStart() {
            animateBackground(true)
            getEffectOf(view)?.also { effect ->
                onActionCallback?.onEffectStarted(effect)
            }
        }

        override fun onMove() {
            screenViewport?.also { viewport ->
                getEffectOf(view)?.also { effect ->
                    onActionCallback?.onEffectMoved(effect, view.toCoordinatesParams(viewport))
                }
            }
        }

        override fun onRelease() {
            animateBackground(false)
            screenViewport?.also { viewport ->
                getEffectOf(view)?.also { effect ->
                    onActionCallback?.onEffectReleased(effect, view.toCoordinatesParams(viewport))
                }
            }
        }

        override fun onSelect() {
            getEffectOf(view)?.also { effect ->
                onActionCallback?.onEffectSelected(effect)
            }
        }

        /**
         * Uses the blur content size, not the view's own width and height, as the effect size.
         */
        private fun BlurView.toCoordinatesParams(viewport: Viewport): FenneNorCoordinatesParams {
            return this@BoardView.computeCoordinates(
                viewport,
                contentWidth,
                contentHeight,
                x,
                y,
                scaleX,
                rotation
            )
        }
    }


    /**
     * Inverse of applyTransform. Continuing its example, x = -120 / 2 + 180 * 1080 / 540 = 300,
     * which returns the original value. Sizes scale the same way: 100 px becomes 200. Only scaleX
     * is kept, as the scale.
     */
    private fun computeCoordinates(
        viewport: Viewport,
        width: Int,
        height: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        rotation: Float
    ): FenneNorCoordinatesParams {
        val screenSize = getRequireActionCallback().getScreenSize()

        val viewWidth = screenSize.width.toFloat() - this.width * screenSize.width.toFloat() / viewport.width.toFloat()
        val viewHeight =
            screenSize.height.toFloat() - this.height * screenSize.height.toFloat() / viewport.height.toFloat()

        return FenneNorCoordinatesParams(
            x = viewWidth / 2 + x * screenSize.width.toFloat() / viewport.width.toFloat(),
            y = viewHeight / 2 + y * screenSize.height.toFloat() / viewport.height.toFloat(),
            width = (width * screenSize.width.toFloat() / viewport.width.toFloat()),
            height = (height * screenSize.height.toFloat() / viewport.height.toFloat()),
            scale = scaleX,
            rotation = rotation
        )
    }

    /**
     * Reads the tag after detaching; the tag stays on the view, so the callback still gets the
     * effect.
     */
    private fun removeEffectView(view: View) {
        removeView(view)
        getEffectOf(view)?.also { effect ->
            onActionCallback?.onEffectRemoved(effect)
        }
    }

    /**
     * Replaces the shown effects with the given set, reusing views whose tag equals an incoming
     * effect.
     */
    fun setEffects(objectEffects: Set<FenneNor>) {

        // Iterates over a copy, because removeView changes children. The delete image is kept;
        // untagged children and effects not in the new set are removed.
        fun removeObsoleteViews(newMap: Set<FenneNor>) {
            children.toList().forEach { child ->
                val effect = getEffectOf(child)
                if (child.id != findViewById<ImageView>(
                        DraftIds.editorBoardDeleteImage
                    ).id && (effect == null || !newMap.contains(effect))
                ) {
                    removeView(child)
                }
            }
        }

        // Empty text removes the existing view and reports it through onEffectRemoved. Otherwise
        // the view's bitmap, size and transform are refreshed, or a new view is made. The tag is
        // replaced so the view holds the latest instance.
        fun setTextEffect(effect: FenneNor.TextEffect) {
            val view = children.firstOrNull {
                getEffectOf(it) == effect
            } as? ImageView
            if (effect.textParams.text.isEmpty()) {
                if(view!=null){
                    removeEffectView(view)
                }
            } else if (view != null) {
                view.setImageBitmap(effect.bitmap)
                setEffectTag(view, effect)
                view.layoutParams = createLayoutParams(effect)
                view.applyTransform(effect.coordinates)
            } else {
                val createdTextView = createTextView(effect)
                addView(createdTextView)
            }
        }

        // Creates a view only when none matches; an existing interaction view is left as it is.
        fun setInteractionEffect(effect: FenneNor.InteractionEffect) {
            val view = children.firstOrNull {
                getEffectOf(it) == effect
            }
            if (view !is ImageView) {
                addView(createInteractionView(effect))
            }
        }

        // Reloads the image only when FenneNorFilter.isSameSticker reports a different sticker,
        // then stores the new instance in the tag. Size and transform are not changed here.
        fun setStickerEffect(effect: FenneNor.StickerEffect) {
            val view = children.firstOrNull {
                getEffectOf(it) == effect
            } as? ImageView
            if (view != null) {
                val oldEffect = getEffectOf(view) as FenneNor.StickerEffect
                if (!FenneNorFilter.isSameSticker(oldEffect, effect)) {
                    imageLoader?.loadImageSized(
                        view,
                        effect.uri,
                        effect.isHiRes,
                        effect.coordinates.width.roundToInt(),
                        effect.coordinates.height.roundToInt()
                    )
                }
                setEffectTag(view, effect)
            } else {
                addView(createStickerView(effect))
            }
        }

        // Only the selection state and the tag are updated for an existing blur view.
        fun setBlurEffect(effect: FenneNor.BlurEffect) {
            val view = children.firstOrNull { child ->
                getEffectOf(child) == effect
            } as? BlurView
            if (view != null) {
                view.isSelected = effect.isSelected
                setEffectTag(view, effect)
            } else {
                addView(createBlurView(effect))
            }
        }

        // Removes first, so lookups by tag see only views that are kept. After adding views,
        // children are sorted by creation time. Only tagged views get z = 0, 1, 2, …, so the
        // newest effect sits on top. Example: timestamps 100, 50 and 200 get z 1, 0 and 2.
        fun update() {
            removeObsoleteViews(objectEffects)
            objectEffects.forEach { effect ->
                when (effect) {
                    is FenneNor.TextEffect -> {
                        setTextEffect(effect)
                    }

                    is FenneNor.InteractionEffect -> {
                        setInteractionEffect(effect)
                    }

                    is FenneNor.StickerEffect -> {
                        setStickerEffect(effect)
                    }

                    is FenneNor.BlurEffect -> {
                        setBlurEffect(effect)
                    }
                }
            }
            var z = 0f
            children
                .sortedWith { v1, v2 ->
                    compareValues(getEffectOf(v1)?.creationTimestampMs, getEffectOf(v2)?.creationTimestampMs)
                }
                .forEach { view ->
                    if (getEffectOf(view) != null) {
                        view.z = z
                        z++
                    }
                }
        }

        // Applies now only when the board is laid out with no layout pending; otherwise a one-shot
        // listener applies it after the next layout. If screenViewport is still null, the set is
        // only stored, and the screenViewport setter creates the views later through syncViews.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            effects = objectEffects.toSet()
            if (screenViewport != null) {
                update()
            }
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    effects = objectEffects.toSet()
                    if (screenViewport != null) {
                        update()
                    }
                }
            })
        }
    }

    /**
     * For each tagged child other than the delete image, shows the view only within the effect's
     * timeline range.
     */
    fun setPosition(currentPosition: Long) {
        children
            .filter { child ->
                child.id != findViewById<ImageView>(DraftIds.editorBoardDeleteImage).id
            }
            .mapNotNull { child ->
                getEffectOf(child)?.let { effect ->
                    child to effect
                }
            }
            .forEach { (child, effect) ->
                effect.run {
                    LongRange(
                        startOnTimelineMs,
                        startOnTimelineMs + effectDurationMs
                    )
                }.also { timeline ->
                    child.update(timeline, currentPosition)
                }
            }
    }

    private fun View.update(
        timeline: LongRange,
        currentPosition: Long
    ) {
        // Both ends count. Example: start 1000 and duration 500 show the view from 1000 to 1500;
        // at 1501 it is GONE.
        visibility = if (timeline.first <= currentPosition && currentPosition <= timeline.last) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Throws IllegalStateException when no callback is set.
     */
    private fun getRequireActionCallback() = checkNotNull(onActionCallback) { "Callback must not be null" }

    /**
     * Gives each view its own detector and GestureListener, and sends its touches through
     * onTouchGate.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun View.attachGestureDetector(
        config: GestureDetector.Config = GestureDetector.Config()
    ) {
        setOnTouchListener(
            object : OnTouchListener {
                val detector = GestureDetector(GestureListener(this@attachGestureDetector), config)

                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    return onTouchGate(view, detector, event)
                }
            }
        )
    }

    /**
     * Returns true, and feeds the detector, only when gestures are enabled and either no view has
     * claimed the touch or this view is the one that did. Other views get false, so they leave the
     * event unhandled while a gesture is running.
     */
    private fun onTouchGate(
        view: View,
        detector: GestureDetector,
        event: MotionEvent
    ): Boolean {
        val gesturesEnabledLocal = gesturesEnabled
        return if (gesturesEnabledLocal) {
            val canScroll = touchTargetView === null
            val touchToCurrentView = touchTargetView === view
            return (canScroll || touchToCurrentView).apply {
                if (this) {
                    detector.onTouchEvent(event)
                }
            }
        } else {
            false
        }
    }
}
