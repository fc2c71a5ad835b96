/*
 * Lists four poll kinds, each tied to a theme attribute that resolveAttr resolves.
 */
package app.editor3

import ui.R

enum class PollKind(val attrResId: Int) {
    QUESTION(R.attr.pollKindQuestion),
    QUIZ(R.attr.pollKindQuiz),
    INTEREST(R.attr.pollKindInterest),
    POLL(R.attr.pollKindPoll)
}
