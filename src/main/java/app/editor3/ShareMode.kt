/*
 * Three share modes, each pairing a title string resource with a description string resource.
 */
package app.editor3

import resources.R.string as ShareStrings

enum class ShareMode(
    val titleResId: Int,
    val descriptionResId: Int,
) {
    IMPORT(ShareStrings.importTitle, ShareStrings.importDescription),
    EXPORT(ShareStrings.exportTitle, ShareStrings.exportDescription),
    EXPORT_DRAFT(ShareStrings.exportDraftTitle, ShareStrings.exportDraftDescription),
}
