/*
 * Lists checkable AspectSettings in a single view type, diffed by AspectSettingsDiffs. A checked
 * item draws its image with a border and in the activated state. A click on a row reports that
 * row's settings.
 */
package app.picker.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.draft2.CheckableData
import app.resources.R.drawable as AppResources
import app.resources.R.id as DraftIds
import app.resources.R.layout as DraftLayouts
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import files.doOnClick

class AspectSettingsAdapter(
    private val onSettingsClicked: (AspectSettings) -> Unit,
) : ListAdapter<CheckableData<AspectSettings>, BaseViewHolder<CheckableData<AspectSettings>>>(
    AspectSettingsDiffs.getDiffCallback()
) {

    init {
        // Stable ids let RecyclerView track rows by getItemId instead of by position.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<AspectSettings>>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CheckableData<AspectSettings>> {
        val view = LayoutInflater.from(parent.context).inflate(
            DraftLayouts.aspectSettingsItem,
            parent,
            false
        )
        return AspectSettingsViewHolder(view)
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode widened to Long. Equal items therefore share an id, and
        // any change that alters the hash gives the row a new id.
        return getItem(position).hashCode().toLong()
    }

    inner class AspectSettingsViewHolder(
        view: View,
    ) : BaseViewHolder<CheckableData<AspectSettings>>(view) {
        init {
            // The clicked settings are read back from the tag set in bind()
            itemView.findViewById<LinearLayout>(DraftIds.aspectSettingsParent).doOnClick {
                (it.tag as? AspectSettings)?.let(onSettingsClicked) ?: return@doOnClick
            }
        }

        override fun bind(data: CheckableData<AspectSettings>) {
            val settings = data.data
            itemView.findViewById<BorderedImageView>(DraftIds.aspectImage).apply {
                drawBorder = data.checked
                isActivated = data.checked
                // Only EditorAspectSettings set an icon. Any other AspectSettings leaves the image
                // view unchanged.
                if (settings is EditorAspectSettings) {
                    setImageResource(aspectIcon(settings))
                }
            }
            itemView.findViewById<TextView>(DraftIds.aspectSettingsDescription).apply {
                // The description line is hidden on every bind.
                visibility = TextView.GONE
            }
            itemView.findViewById<LinearLayout>(DraftIds.aspectSettingsParent).apply {
                tag = settings
            }
        }

        /**
         * Maps each listed EditorAspectSettings case to its drawable, with no else branch.
         */
        private fun aspectIcon(settings: EditorAspectSettings): Int = when (settings) {
            is EditorAspectSettings.Original -> AppResources.aspectOriginalIcon
            is EditorAspectSettings.Free -> AppResources.aspectFreeIcon
            is EditorAspectSettings._16_9 -> AppResources.aspect16x9Icon
            is EditorAspectSettings._4_3 -> AppResources.aspect4x3Icon
            is EditorAspectSettings._4_5 -> AppResources.aspect4x5Icon
            is EditorAspectSettings._9_16 -> AppResources.aspect9x16Icon
        }
    }
}
