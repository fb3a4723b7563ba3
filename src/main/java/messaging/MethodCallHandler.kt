/*
 * Receives a UI call along with the MethodResult it must answer once.
 */
package messaging

import calls.MethodCall
import results.MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
