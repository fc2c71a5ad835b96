/*
 * Pairs each supported language with a string resource and a locale-style code.
 */
package app.captions2

import res.R.string as ShareStrings

enum class Language(val resId: Int, val code: String) {
    ENGLISH(ShareStrings.languageEnglish, "en-US"),
    MANDARIN(ShareStrings.languageMandarin, "zh-CN")
}
