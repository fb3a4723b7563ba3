/*
 * MainActivity implements this, and on false it replays its oldest held key event.
 */
package input

/** Told whether the UI layer handled the key event it was last given. */
interface KeyEventCallback {
    fun onHandled(handled: Boolean)
}
