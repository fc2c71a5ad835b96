/*
 * Builds each tile as a plain ImageView of fixed width whose height follows the image's aspect,
 * then at bind time sets the image for that position's kind and a click listener reporting it.
 */
package interaction

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.editor3.PollKind
import app.editor3.resolveAttr

/** Shows one tile of [itemWidth] per interaction kind and reports the kind clicked. */
class Scaler(
    private val itemWidth: Int,
    private val kinds: List<PollKind>,
    private val onClick: (PollKind) -> Unit
) : RecyclerView.Adapter<Scaler.KindHolder>() {

    class KindHolder(val view: ImageView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KindHolder =
        KindHolder(ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            adjustViewBounds = true
        })

    override fun onBindViewHolder(holder: KindHolder, position: Int) {
        val kind = kinds[position]
        holder.view.setImageResource(kind.resolveAttr(holder.view.context))
        // The listener is set on every bind, so a recycled tile reports its new kind rather than
        // an old one.
        holder.view.setOnClickListener { onClick(kind) }
    }

    override fun getItemCount(): Int = kinds.size
}
