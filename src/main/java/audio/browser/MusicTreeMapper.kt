/*
 * Converts a play-music response into a three-level category tree, or into a failure result. Each
 * category holds groups, and each group holds channels. Every node is wrapped in a TreeNodeHolder
 * under a synthetic root, and each TrackCategory keeps a link to its parent category. When the
 * response has data, that data wins even if an error is also present. Otherwise the error's code
 * and text go through the injected parser. A response with neither becomes an Unknown failure.
 */
package audio.browser

import android.content.Context
import android.net.Uri
import app.garnerex.device.DataResult
import app.garnerex.device.ErrorResult
import app.tallarel.ApiException
import util.TreeNode
import util.TreeNode.TreeNodeHolder
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse

internal class MusicTreeMapper(
    private val apiExceptionParser: ApiErrorParser,
    private val context: Context
) : Fetcher<GetPlayMusicResponse, TreeNode<TrackCategory>> {

    override fun fetch(params: GetPlayMusicResponse): DataResult<TreeNode<TrackCategory>> = when {
        params.data != null -> {
            // The synthetic root has id 0, an empty name and an empty Uri, and no parent.
            // Top-level categories point to it as their parent.
            val topCategory = TrackCategory(0, "", TrackCategory.TrackCategoryType.CATEGORY, Uri.EMPTY, null)
            val root = TreeNodeHolder(topCategory)
            val tree = TreeNode(root)
            params.data.categories.forEach {
                val category = TrackCategory(it.id, it.name, TrackCategory.TrackCategoryType.CATEGORY, ResourceUris.buildResourceUri(context), topCategory)
                val categoryTreeNode = TreeNodeHolder(category)
                it.groups.forEach {
                    // This category shadows the outer one. The group's parent is therefore the
                    // top-level category, not the root.
                    val category = TrackCategory(it.id, it.name, TrackCategory.TrackCategoryType.GROUPS, ResourceUris.buildResourceUri(context), category)
                    val groupTreeNode = TreeNodeHolder(category)
                    it.channels.forEach {
                        // Channels are TRACKS leaves with an empty Uri. Only the category and
                        // group levels get a resource Uri.
                        val category = TrackCategory(it.id, it.name, TrackCategory.TrackCategoryType.TRACKS, Uri.EMPTY, category)
                        groupTreeNode.addChild(TreeNodeHolder(category))
                    }
                    categoryTreeNode.addChild(groupTreeNode)
                }
                root.addChild(categoryTreeNode)
            }
            DataResult.Success(tree)
        }
        params.error != null -> DataResult.Failure(apiExceptionParser.parse(ApiException(params.error.code, params.error.text)))
        else -> DataResult.Failure(ErrorResult.Unknown())
    }

}
