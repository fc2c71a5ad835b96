/*
 * Converts an editor answer to a QuizAnswer, dropping its isNew flag.
 */
package interaction

import app.editor3.QuizAnswer

object AnswerMappers {
    fun AnswerItem.toQuizAnswer(): QuizAnswer = QuizAnswer(id, text, isSelected)
}
