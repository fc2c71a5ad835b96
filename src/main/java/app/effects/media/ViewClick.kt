/*
 * Adds a View extension that sends clicks through a ClickGuard; when the guard is null, clicks do
 * nothing.
 */
package app.effects.media

import android.view.View

fun View.setDebouncedClickListener(
    clickGuard: ClickGuard?,
    onClick: (View) -> Unit,
): Unit = setOnClickListener { view -> onDebouncedClick(clickGuard, onClick, view) }

private fun onDebouncedClick(clickGuard: ClickGuard?, onClick: (View) -> Unit, view: View) {
    clickGuard?.handleClick(view, onClick)
}
