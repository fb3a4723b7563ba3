/*
 * The test helper call() completes a future from either method, and notImplemented maps to a
 * marker string.
 */
package results

/** The one reply to a method call, handed in by the UI layer. */
interface MethodResult {
    fun success(result: Any?)
    fun notImplemented()
}
