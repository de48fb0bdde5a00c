/*
 * A WebView that hands the keyboard a basic input connection with a Done action, and reacts to
 * Enter key releases after normal key handling has run.
 */
package com.ixvolix.superslot

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

class CustomWebView : WebView {

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // With the second argument false, the connection does not work as a full editor; the Done
        // IME action sets the keyboard's action key.
        val inputConnection = BaseInputConnection(this, false);
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        outAttrs.fieldName = "1"
        return inputConnection
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Normal handling runs first, and its result is returned unchanged, so the extra Enter
        // behaviour never marks an event as consumed.
        val handled: Boolean = super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP) {
            // Only on release of Enter does it toggle the soft keyboard and show a dialog whose
            // single OK button just closes it.
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                AlertDialog.Builder(context).setPositiveButton(
                    "OK"
                ) { _: DialogInterface?, _: Int -> }.create().show()
            }
        }
        return handled
    }
}
