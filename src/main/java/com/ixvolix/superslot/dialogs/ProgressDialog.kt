/*
 * Shows a download dialog whose single text view is updated with a progress value. As in
 * AlertDialogUpdate, the Builder supplies the initial text and a cancelable flag. The constructor
 * inflates the layout, finds the text view and writes the initial text at once. Callers then show
 * the dialog and push new values through setDownloadProcess while it is open.
 */
package com.ixvolix.superslot.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvolix.superslot.R

class ProgressDialog(private val builder: Builder) {
    var dialog: AlertDialog? = null
    var isShowing = false
    /**
     * Set by setContentView; while it is null, setDownloadProcess does nothing.
     */
    private var mTextView: TextView? = null
    init {
        setContentView()
    }

    private fun setContentView() {
        val alertDialogBuilder = AlertDialog.Builder(builder.context)
        alertDialogBuilder.setCancelable(builder.isCancelable)

        val inf = LayoutInflater.from(builder.context)
        val dialogView = inf.inflate(R.layout.layout_progress_download, null)
        alertDialogBuilder.setView(dialogView)

        dialog = alertDialogBuilder.create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mTextView = dialogView.findViewById(R.id.tv_downloading)
        // The initial text also goes through the percent formatting below.
        setDownloadProcess(builder.downloadProcess)
    }

    private fun setDialogWidth(dialog: Dialog, context: Activity, scale: Float = 0.9f) {
    }

    fun show() {
        dialog?.show()
    }

    fun dismiss() {
        isShowing = false
        dialog?.dismiss()
    }

    /**
     * Appends a space and a percent sign to whatever is passed, so "45" shows as "45 %".
     */
    fun setDownloadProcess(progress : String) {
        mTextView?.let {
            it.text = "$progress %"
        }
    }

    class Builder(val context: Context) {

        /**
         * This default initial text also gets the percent suffix unless it is replaced.
         */
        var downloadProcess = "กำลังดาวน์โหลด..."
            private set

        var isCancelable = true
            private set

        fun build(): ProgressDialog {
            return ProgressDialog(this)
        }

        fun setDownloadProcess(title: String): Builder {
            this.downloadProcess = title
            return this
        }

        fun setCancelable(cancel: Boolean): Builder {
            this.isCancelable = cancel
            return this
        }
    }

    companion object {
        private const val TAG = "com.dialog.quit"
    }
}
