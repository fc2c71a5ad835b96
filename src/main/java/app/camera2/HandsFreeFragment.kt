/*
 * Presents a bottom-sheet dialog where the user picks a countdown timer entry and, in video record
 * mode, a requested recording duration on a timeline, then starts the timer through the shared
 * CameraViewModel. onViewCreated wires everything in a fixed order: timeline visibility, then
 * timeline limits, then the initial recorded-duration state. Duration labels are placed above the
 * timeline by converting a duration to an x offset with durationToX and clamping it to the
 * timeline's hit rect. When the layout is not finished yet, a one-shot layout listener does the
 * placement later. Views are looked up through requireView on each access, so they must only be
 * touched while the view exists.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import app.camera.TimerEntry
import app.draft2.DurationFormatter2
import org.koin.core.annotation.KoinInternalApi
import com.fenriro.sdk.cameraui.ui.widget.ItemPickerView
import com.fenriro.sdk.cameraui.ui.widget.VideoDurationTimeline
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.inflater
import files.nonNull
import files.onClick
import files.showSnackbar
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named
import resources.R
import java.util.concurrent.TimeUnit

internal class HandsFreeFragment: BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): HandsFreeFragment {
            return HandsFreeFragment()
        }
    }

    /**
     * Resolved lazily from the Koin scope by qualifier; this formatter is used for the timeline
     * labels, and timerFormatter below is used for the picker items.
     */
    private val timelineFormatter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<DurationFormatter2>(named("handsFreeTimelineDurationFormatter"))
    }

    private val timerFormatter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<DurationFormatter2>(named("handsFreeTimerDurationFormatter"))
    }

    private val viewModel: CameraViewModel by sharedViewModel()
    /**
     * Scratch rect reused by both label-positioning paths, including the deferred listeners, so it
     * is only valid right after getHitRect fills it.
     */
    private val hitRect = Rect()

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * is used only to post startTimer after dismiss.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hands_free, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs whenever the view is torn down, including after the record button dismisses the
        // sheet, so screen state is reset on every close.
        viewModel.resetScreenState()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the current-duration label from the timeline's requested value;
        // updateCurrentDurationLabel does nothing if the timeline group is hidden.
        updateCurrentDurationLabel(timeline.requestedDurationMs)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: updateTimelineVisibility must run before the label updates because they
        // read the group's visibility, and setupTimeline must set min/max before
        // updateMaxDurationLabel and observeTimerSelection read them.
        setupTimerPicker()
        updateTimelineVisibility()
        setupTimeline()
        updateMaxDurationLabel()
        setupRecordButton()
        observeTimerSelection()
    }

    private fun setupTimerPicker() {
        // Each timer entry becomes a TextView tagged with the entry itself; the tag is what the
        // change callback reads back and what setSelectedByTag matches.
        val views =
            viewModel.getTimerStateProvider().timerEntries().map {
                val context = requireContext()
                val view = context.inflater().inflate(
                    R.layout.item_timer_picker,
                    timerPicker,
                    false
                ) as TextView
                view.tag = it
                view.text = timerFormatter.format(it.durationMs)
                view
            }
        timerPicker.setItems(views)
        timerPicker.clipToOutline = true
        timerPicker.setChangeCallback {
            viewModel.setTimerEntry(it.tag as TimerEntry)
        }
    }

    private fun observeTimerSelection() {
        // nonNull drops null values, and observing with viewLifecycleOwner stops updates when the
        // view is destroyed.
        viewModel.getTimerEntryLive().nonNull().observe(viewLifecycleOwner) {
            timerPicker.setSelectedByTag(it)
        }

        // Sets the initial enabled state and the min label from the total recorded duration once
        // per view creation.
        updateTimelineState(viewModel.getRecordedVideos().getTotalDuration())
    }

    private fun setupRecordButton() {
        // Space means recorded total ≤ max − min; for example with min 3000 and max 60000, 57000
        // ms recorded still starts, and 57001 shows the snackbar.
        recordButton.onClick(block = {
            val timelineHasSpace =
                viewModel.getRecordedVideos().getTotalDuration() <= (timeline.maxDurationMs - timeline.minDurationMs)

            if (timelineHasSpace) {
                // The requested duration is read into a local before posting, so the posted block
                // does not touch the timeline after the dismissed view may be gone.
                dismiss()
                val requestedDurationMs = timeline.requestedDurationMs
                handler.post {
                    viewModel.startTimer(requestedDurationMs)
                }
            } else {
                // The snackbar goes on the dialog's decor view so it shows inside the sheet's
                // window; with no dialog or window nothing is shown. toSeconds truncates, so 60500
                // ms is shown as 60.0.
                val rootWindowView = dialog?.window?.decorView
                rootWindowView?.let { rootView ->
                    showSnackbar(
                        rootView,
                        snackbarAnchor,
                        getString(
                            R.string.handsFreeTimelineLimit,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.getMaxRecordingDuration())
                                .toFloat()
                        )
                    )
                }
            }
        })
    }

    private fun setupTimeline() {
        // Each timeline action moves the current-duration label to the duration passed in.
        timeline.setOnActionCallback { updateCurrentDurationLabel(it) }
        timeline.minDurationMs = viewModel.getMinRecordingDuration()
        timeline.maxDurationMs = viewModel.getMaxRecordingDuration()
    }

    private fun updateMaxDurationLabel() {
        // Shadows the timeline property with a fresh lookup of the same view.
        val timeline = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline)
        val maxDurationLabel = requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)

        maxDurationLabel.text =
            timelineFormatter.format(timeline.maxDurationMs)
    }

    private val timeline: VideoDurationTimeline
        get() = requireView().findViewById(R.id.handsFreeTimeline)

    private val timerPicker: ItemPickerView
        get() = requireView().findViewById(R.id.handsFreeTimerPicker)

    private val recordButton: AppCompatButton
        get() = requireView().findViewById(R.id.handsFreeRecordButton)

    private val snackbarAnchor: View
        get() = requireView().findViewById(R.id.snackbarAnchor)

    private fun updateCurrentDurationLabel(duration: Long) {
        val timelineGroup = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup)
        // In photo mode the group is hidden and no label is moved or faded.
        if (timelineGroup.visibility != View.VISIBLE) {
            return
        }

        val currentDurationText = requireView().findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration)

        currentDurationText.text =
            timelineFormatter.format(duration)

        val timeline = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline)

        val maxDurationLabel = requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)
        val minDurationLabel = requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)

        // Positions immediately only if the label has been laid out and has no pending layout;
        // otherwise its width would be unknown or stale.
        if (ViewCompat.isLaidOut(currentDurationText) && !currentDurationText.isLayoutRequested) {
            timeline.getHitRect(hitRect)
            if (!hitRect.isEmpty) {
                // Center the label over the current position, kept inside the timeline bounds
                val halveWidth = currentDurationText.width.toFloat() / 2
                val tx =
                    (hitRect.left - halveWidth + timeline.durationToX(duration - timeline.minDurationMs))
                        .coerceIn(hitRect.left.toFloat(), (hitRect.right - 2 * halveWidth))
                currentDurationText.x = tx

                // Fade the min/max labels out as the current duration label gets close to them
                minDurationLabel.alpha =
                    if (currentDurationText.visibility == View.VISIBLE) {
                        (tx - minDurationLabel.x - minDurationLabel.width) / minDurationLabel.width
                    } else {
                        1f
                    }

                // The same rule for the max label, measured from the current label's right edge to
                // the max label's left edge.
                maxDurationLabel.alpha =
                    if (currentDurationText.visibility == View.VISIBLE) {
                        (maxDurationLabel.x - tx - currentDurationText.width) / maxDurationLabel.width
                    } else {
                        1f
                    }
            }
        } else {
            // Deferred path: the listener removes itself first so it runs once, then repeats the
            // placement with the duration captured at call time.
            currentDurationText.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                    currentDurationText.removeOnLayoutChangeListener(this)
                    timeline.getHitRect(hitRect)
                    if (!hitRect.isEmpty) {
                        val halveWidth = currentDurationText.width.toFloat() / 2
                        val tx =
                            (hitRect.left - halveWidth + timeline.durationToX(duration - timeline.minDurationMs))
                                .coerceIn(
                                    hitRect.left.toFloat(),
                                    (hitRect.right - 2 * halveWidth)
                                )
                        currentDurationText.x = tx

                        minDurationLabel.alpha =
                            if (currentDurationText.visibility == View.VISIBLE) {
                                (tx - minDurationLabel.x - minDurationLabel.width) / minDurationLabel.width
                            } else {
                                1f
                            }

                        maxDurationLabel.alpha =
                            if (currentDurationText.visibility == View.VISIBLE) {
                                (maxDurationLabel.x - tx - currentDurationText.width) / maxDurationLabel.width
                            } else {
                                1f
                            }
                    }
                }
            })
        }
    }

    /**
     * The limit check uses > while the record button uses <=, so a recorded total exactly equal to
     * max − min still counts as having space.
     */
    private fun updateTimelineState(duration: Long) {
        val timeline = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline)
        val maxDuration = timeline.maxDurationMs - timeline.minDurationMs
        val progressLimitReached = duration > maxDuration
        // Past the limit the timeline is disabled, the record button is deactivated and the
        // current and min labels are hidden.
        timeline.isEnabled = !progressLimitReached
        recordButton.isActivated = !progressLimitReached

        val currentDurationText = requireView().findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration)
        val timelineGroup = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup)
        currentDurationText.isVisible =
            timelineGroup.visibility == View.VISIBLE
                    && !progressLimitReached

        val minDurationText = requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
        // Looks up the same group again under another name.
        val timeline1 = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup)
        minDurationText.isVisible =
            timeline1.visibility == View.VISIBLE
                    && !progressLimitReached

        timeline.recordedDurationMs = duration
        // The min label shows the larger of the minimum and the recorded total; for example min
        // 3000 with 10000 recorded shows 10000 at durationToX(7000).
        val minDurationTimelineWithRecordedSegments = maxOf(timeline.minDurationMs, duration)
        minDurationText.text =
            timelineFormatter.format(
                minDurationTimelineWithRecordedSegments
            )

        // This path waits on the timeline's layout rather than the label's, and unlike the
        // current-label path it does not skip an empty hit rect.
        if (ViewCompat.isLaidOut(timeline) && !timeline.isLayoutRequested) {
            timeline.getHitRect(hitRect)
            val halveWidth = minDurationText.width.toFloat() / 2
            val tx =
                (hitRect.left - halveWidth + timeline.durationToX(minDurationTimelineWithRecordedSegments - timeline.minDurationMs))
                    .coerceIn(hitRect.left.toFloat(), (hitRect.right - 2 * halveWidth))
            minDurationText.x = tx
        } else {
            timeline.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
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
                    // v is the timeline; removing the listener keeps the placement to the first
                    // layout pass.
                    v.removeOnLayoutChangeListener(this)
                    timeline.getHitRect(hitRect)
                    val halveWidth = minDurationText.width.toFloat() / 2
                    val tx =
                        (hitRect.left - halveWidth + timeline.durationToX(minDurationTimelineWithRecordedSegments - timeline.minDurationMs))
                            .coerceIn(
                                hitRect.left.toFloat(),
                                (hitRect.right - 2 * halveWidth)
                            )
                    minDurationText.x = tx
                }
            })
        }
    }

    private fun updateTimelineVisibility() {
        // A null record mode value compares unequal to Video, so the timeline stays hidden.
        val isSuccess = viewModel.getRecordModeLive().value?.peekContent() == RecordMode.Video

        // The group and both labels are set together from the same check, so they are all shown in
        // video mode and all hidden otherwise.
        val timelineGroup = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup)
        timelineGroup.isVisible = isSuccess

        val timelineCurrentDuration = requireView().findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration)
        timelineCurrentDuration.isVisible = isSuccess

        val timelineMinDuration = requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
        timelineMinDuration.isVisible = isSuccess
    }
}
