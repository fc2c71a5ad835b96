package app.blur.editor

import app.actions.BaseAction
import app.editor.R
import kotlinx.parcelize.Parcelize

/**
 * The blur editor's actions: Close removes the selected blur (shown as the edit action, kind 2),
 * Rectangle and Circle add a blur of that shape.
 */
sealed class ShapeSelectionHandler(iconAttrResId: Int, nameResId: Int, visibilityMode: Int) :
    BaseAction(iconAttrResId, nameResId, visibilityMode) {

    @Parcelize
    class Close : ShapeSelectionHandler(R.attr.blurCloseIcon, R.string.blurActionClose, 2)

    @Parcelize
    class Rectangle : ShapeSelectionHandler(R.attr.blurRectangleIcon, R.string.blurActionRectangle, 1)

    @Parcelize
    class Circle : ShapeSelectionHandler(R.attr.blurCircleIcon, R.string.blurActionCircle, 1)
}
