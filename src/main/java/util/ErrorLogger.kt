package util

object ErrorLogger {
    /** Records a caught Throwable as a failure value (a kotlin.Result), read back by core.NullCheckUtils. */
    @JvmStatic fun failure(error: Throwable): Any = Result.failure<Any?>(error)
}
