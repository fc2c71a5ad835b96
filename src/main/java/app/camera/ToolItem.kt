/*
 * Defines a fixed set of six tool entries, each a singleton that pairs a drawable id with a string
 * id to fill EffectItem's properties. Because the class is sealed, a when over ToolItem that
 * covers these six objects needs no else branch, and adding an entry makes every such when fail to
 * compile until it is updated.
 */
package app.camera

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import gallery.EffectItem
import app.resources.R.drawable as IconIds
import app.resources.R.string as StringIds

internal sealed class ToolItem(@DrawableRes override val iconRes: Int, @StringRes override val stringRes: Int) : EffectItem {
    object ToolItemF : ToolItem(iconRes = IconIds.toolItemF, stringRes = StringIds.toolItemF)
    object ToolItemE : ToolItem(iconRes = IconIds.toolItemE, stringRes = StringIds.toolItemE)
    object ToolItemD : ToolItem(iconRes = IconIds.toolItemD, stringRes = StringIds.toolItemD)
    object ToolItemC : ToolItem(iconRes = IconIds.toolItemC, stringRes = StringIds.toolItemC)
    object ToolItemB : ToolItem(iconRes = IconIds.toolItemB, stringRes = StringIds.toolItemB)
    object ToolItemA : ToolItem(iconRes = IconIds.toolItemA, stringRes = StringIds.toolItemA)
}
