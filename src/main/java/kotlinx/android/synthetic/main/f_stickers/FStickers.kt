/*
 * Extension properties that find views of a fragment's layout by id, searching the tree again on
 * every read instead of caching. Each goes through requireView, so reading one before the
 * fragment's view exists or after it is destroyed throws, and an id absent from the layout fails
 * the non-null assertion.
 */
package kotlinx.android.synthetic.main.f_stickers

import com.fenriro.sdk.core.ui.widget.EditorSearchView
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.ve.R

val Fragment.editorStickersContentParentView: View get() = requireView().findViewById<View>(R.id.editorStickersContentParentView)!!
val Fragment.editorStickersNoConnection: View get() = requireView().findViewById<View>(R.id.editorStickersNoConnection)!!
val Fragment.editorStickersNoStickers: TextView get() = requireView().findViewById<TextView>(R.id.editorStickersNoStickers)!!
val Fragment.editorStickersSearchView: EditorSearchView get() = requireView().findViewById<EditorSearchView>(R.id.editorStickersSearchView)!!
val Fragment.stickersParentView: View get() = requireView().findViewById<View>(R.id.stickersParentView)!!
val Fragment.stickersRecyclerView: RecyclerView get() = requireView().findViewById<RecyclerView>(R.id.stickersRecyclerView)!!
val Fragment.reloadButton: View get() = requireView().findViewById<View>(R.id.reloadButton)!!
