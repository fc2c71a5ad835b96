package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.draft2.TrackData
import java.lang.ref.WeakReference

/**
 * [ContentPicker] for [TrackData] that launches nothing and creates no request
 */
class IntentRouter : ContentPicker<TrackData, Fragment> {
    
    /**
     * Nothing is launched, and block is never called.
     */
    override fun launch(
        hostComponent: WeakReference<Fragment>,
        intent: Intent,
        block: (TrackData) -> Unit
    ) {
    }
    
    /**
     * The request carries an empty intent, which [launch] never starts.
     */
    override fun createRequest(
        context: Context,
        extras: Bundle
    ): ContentPicker.PickerState<TrackData> = ContentPicker.PickerState.RequestUi(Intent())
}
