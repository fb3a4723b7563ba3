/*
 * The tests feed key replies as a JSON object with "handled", or as null.
 */
package messaging

/** Receives the UI layer's reply to a message sent to it. */
interface ReplyListener {
    fun onReply(reply: Any?)
}
