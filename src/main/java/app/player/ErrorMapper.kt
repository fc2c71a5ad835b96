package app.player

import va.c3_2
import va.q_2

fun c3_2.toErrorInfo(): PlayerError.ErrorInfo {
    return when (this@toErrorInfo) {
        is q_2 -> when (this@toErrorInfo.i) {
            2 -> PlayerError.ErrorInfo.Unexpected(
                codeName = this@toErrorInfo.e(),
                message = this@toErrorInfo.p().message
            )

            3 -> PlayerError.ErrorInfo.Generic(
                codeName = this@toErrorInfo.e(),
                message = this@toErrorInfo.message
            )

            0 -> PlayerError.ErrorInfo.Source(
                codeName = this@toErrorInfo.e(),
                message = this@toErrorInfo.o().message
            )

            1 -> PlayerError.ErrorInfo.Renderer(
                codeName = this@toErrorInfo.e(),
                message = this@toErrorInfo.n().message
            )

            else -> PlayerError.ErrorInfo.Unknown(
                codeName = this@toErrorInfo.e(),
                message = this@toErrorInfo.message
            )
        }

        else -> PlayerError.ErrorInfo.Unknown(
            codeName = this@toErrorInfo.e(),
            message = this@toErrorInfo.message
        )
    }
}
