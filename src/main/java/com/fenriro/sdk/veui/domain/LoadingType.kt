package com.fenriro.sdk.veui.domain

/**
 * What the loading screen waits for, with its title and description: the tree's ShareMode (the
 * import, the export, a draft's export); a draft export cannot be cancelled.
 */
typealias LoadingType = app.editor3.ShareMode
