/*
 * Builds the overlay item list for one screen: a top and a bottom bar whose insets are dimension
 * resources plus a caller offset, followed by a side and a center item.
 */
package app.di.modules

import android.util.Size
import org.koin.android.ext.koin.androidContext
import app.camera.OverlayItem
import app.camera.OverlayLayoutProvider
import app.draft.R.dimen as DimenRes
import org.koin.core.scope.Scope

internal class ScreenInsetsLayoutProvider(private val scope: Scope) : OverlayLayoutProvider {
  override fun getOverlayItems(insetsOffset: Int, screenSize: Size): List<OverlayItem> {
    val context = scope.androidContext()
    // getDimension returns pixels as a Float, so a 24px topInset with insetsOffset 10 gives a top
    // inset of 34f; the context is fetched from the scope on each call.
    return listOf(
      OverlayItem.TopBar(
        context,
        screenSize,
        topInsets = context.resources.getDimension(DimenRes.topInset) + insetsOffset
      ),
      OverlayItem.BottomBar(
        context,
        bottomInsets = context.resources.getDimension(DimenRes.bottomInset) + insetsOffset,
        screenSize = screenSize
      ),
      OverlayItem.Side(),
      OverlayItem.Center()
    )
  }
}
