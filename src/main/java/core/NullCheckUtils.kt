package core

object NullCheckUtils {
    /** The Throwable of a failure value made by util.ErrorLogger.failure, or null for any other value. */
    @JvmStatic fun exceptionOrNull(value: Any?): Throwable? = (value as? Result<*>)?.exceptionOrNull()
}
