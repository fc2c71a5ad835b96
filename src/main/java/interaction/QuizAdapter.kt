/*
 * Keeps a working list, edited, which row typing, selection and deletion change in place, beside
 * the base class's currentList, which changes only when a list is pushed to the base class. Typing
 * alone never pushes, so hasUnsavedAnswers stays true until refreshItems or another push commits.
 * The add row only calls onAddClicked; the caller builds the item and passes it to addAnswer.
 */
package interaction

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import res.R

/**
 * Answer rows (view type 0) of the quiz editor, then one row that asks for a new answer. Edits
 * go to answers at once; currentList keeps the answers as last submitted.
 */
class QuizAdapter(
    private val maxAnswers: Int,
    private val onAddClicked: () -> Unit,
    private val onDeleteClicked: () -> Unit,
    private val onTextChanged: () -> Unit
) : ListAdapter<AnswerItem, RecyclerView.ViewHolder>(DIFF) {

    private val edited = mutableListOf<AnswerItem>()

    val answers: List<AnswerItem> get() = edited.toList()

    override fun submitList(list: List<AnswerItem>?) = submitList(list, null)

    override fun submitList(list: List<AnswerItem>?, commitCallback: Runnable?) {
        // The list is copied, so later changes to the caller's list or to edited do not reach the
        // base class.
        val items = list.orEmpty().toList()
        edited.clear()
        edited.addAll(items)
        super.submitList(items, commitCallback)
    }

    /**
     * Example: with maxAnswers 4 and texts A and blank, adding is refused because one answer is
     * blank.
     */
    fun canAddAnswer(): Boolean = edited.size < maxAnswers && edited.none { it.text.isBlank() }

    fun answerCount(): Int = edited.size

    fun addAnswer(item: AnswerItem) {
        edited.add(item)
        super.submitList(edited.toList())
    }

    /**
     * Blank answers do not count, so A plus a blank answer is too few against MIN_ANSWERS of 2.
     */
    fun isTooFewAnswers(): Boolean = edited.count { it.text.isNotBlank() } < MIN_ANSWERS

    /**
     * Compares AnswerItem values, so any field typing changed, isNew included, makes the lists
     * differ.
     */
    fun hasUnsavedAnswers(): Boolean = edited != currentList

    // Ends editing in the rows and shows the edited answers as submitted.
    fun refreshItems(recyclerView: RecyclerView) {
        recyclerView.clearFocus()
        super.submitList(edited.toList())
    }

    /**
     * One extra row for adding; with no answers only that row shows.
     */
    override fun getItemCount(): Int = currentList.size + 1

    override fun getItemViewType(position: Int): Int = if (position < currentList.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            AnswerViewHolder(inflater.inflate(R.layout.item_quiz_answer, parent, false))
        } else {
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_quiz_add_answer, parent, false)) {}.apply {
                itemView.setOnClickListener { onAddClicked() }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AnswerViewHolder) holder.bind(getItem(position))
    }

    private inner class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textView: EditText = view.findViewById(R.id.answerEditText)
        private val selectButton: RadioButton = view.findViewById(R.id.answerSelectButton)
        /**
         * Set while bind writes the text, so setText is not taken for typing.
         */
        private var binding = false

        init {
            textView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Rows without a position, or past the end of edited, drop the edit.
                    val index = editedIndex() ?: return
                    if (binding) return
                    // Clearing isNew stops the text from being selected whole on focus after the
                    // next bind.
                    edited[index] = edited[index].copy(text = s?.toString().orEmpty(), isNew = false)
                    onTextChanged()
                }
            })
            // One answer is the right one: selecting it clears the others.
            selectButton.setOnClickListener {
                val id = editedIndex()?.let { edited[it].id } ?: return@setOnClickListener
                for (i in edited.indices) edited[i] = edited[i].copy(isSelected = edited[i].id == id)
                // The pushed copy rebinds the other rows so their buttons uncheck.
                super@QuizAdapter.submitList(edited.toList())
                onTextChanged()
            }
            view.findViewById<View>(R.id.answerDeleteButton).setOnClickListener {
                val index = editedIndex() ?: return@setOnClickListener
                edited.removeAt(index)
                super@QuizAdapter.submitList(edited.toList())
                onDeleteClicked()
                onTextChanged()
            }
        }

        /**
         * NO_POSITION or a stale index gives null, so the click and text handlers ignore the
         * event.
         */
        private fun editedIndex(): Int? =
            bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION && it < edited.size }

        fun bind(item: AnswerItem) {
            binding = true
            // Text is taken from edited by id, so a rebind keeps typing that has not been pushed
            // yet.
            textView.setText(edited.firstOrNull { it.id == item.id }?.text ?: item.text)
            binding = false
            textView.setSelectAllOnFocus(item.isNew)
            selectButton.isChecked = item.isSelected
        }
    }

    private companion object {
        const val MIN_ANSWERS = 2

        val DIFF = object : DiffUtil.ItemCallback<AnswerItem>() {
            // Matching by id lets an answer's row survive text and selection changes and just
            // rebind.
            override fun areItemsTheSame(oldItem: AnswerItem, newItem: AnswerItem): Boolean = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: AnswerItem, newItem: AnswerItem): Boolean = oldItem == newItem
        }
    }
}
