package calls

/** A call from the UI layer: a method name and its arguments. */
class MethodCall(val method: String?, val arguments: Any?) {

    /** The value under [key] when the arguments are a map, null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
