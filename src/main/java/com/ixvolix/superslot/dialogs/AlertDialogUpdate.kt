/*
 * Builds a custom AlertDialog from a fluent Builder that holds the title, confirm and cancel
 * texts, a cancelable flag and three optional click callbacks. The dialog is inflated and wired
 * once, in the constructor, so Builder changes made after build have no effect, and show must
 * still be called. For the close icon, the confirm area and the cancel text, a missing callback
 * makes the click dismiss the dialog. A set callback receives this wrapper and must dismiss it
 * itself.
 */
package com.ixvolix.superslot.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvolix.superslot.R

class AlertDialogUpdate(private val builder: Builder) {
    /**
     * Nullable only in type; the constructor fills it before any caller can reach it.
     */
    var dialog: AlertDialog? = null
    var isShowing = false

    init {
        setContentView()
    }

    private fun setContentView() {
        val alertDialogBuilder = AlertDialog.Builder(builder.context)
        alertDialogBuilder.setCancelable(builder.isCancelable)

        val inf = LayoutInflater.from(builder.context)
        // Inflated without a parent, so layout attributes on the root of the layout are not
        // applied.
        val dialogView = inf.inflate(R.layout.layout_alert_dialog, null)
        alertDialogBuilder.setView(dialogView)

        dialog = alertDialogBuilder.create()
        // A transparent window background lets only the inflated layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvTitle: TextView = dialogView.findViewById(R.id.tv_title_alert_dialog)
        val tvConfirm: TextView = dialogView.findViewById(R.id.tv_confirm_alert_dialog)
        val tvCancel: TextView = dialogView.findViewById(R.id.tv_skip_alert_dialog)
        val ivClose: View = dialogView.findViewById(R.id.iv_close_alert_dialog)
        val btnConfirm: View = dialogView.findViewById(R.id.frm_confirm_alert_dialog)

        tvTitle.text = builder.titleText
        tvConfirm.text = builder.confirmText
        tvCancel.text = builder.cancelText

        ivClose.setOnClickListener {
            val onClose = builder.onClose
            // invoke returns Unit when a callback exists, so the result is null only when none was
            // set. With no onClose the tap dismisses the dialog; with one set, the callback
            // decides.
            if (onClose?.invoke(this) == null)
                dialog?.dismiss()
        }

        btnConfirm.setOnClickListener {
            val onConfirm = builder.onConfirm
            if (onConfirm?.invoke(this) == null)
                dialog?.dismiss()
        }

        tvCancel.setOnClickListener {
            val onCancel = builder.onCancel
            if (onCancel?.invoke(this) == null)
                dialog?.dismiss()
        }
    }

    fun show() {
        dialog?.show()
    }

    fun dismiss() {
        isShowing = false
        dialog?.dismiss()
    }

    class Builder(val context: Context) {

        /**
         * These defaults are used when no setter is called; the property setters are private, so
         * the fluent setters are the only way to change them.
         */
        var titleText = "ยืนยันการออกจากเกมส์?"
            private set

        var confirmText = "ตกลง"
            private set

        var cancelText = "ยกเลิก"
            private set

        var isCancelable = true
            private set

        var onClose: ((AlertDialogUpdate) -> Unit)? = null
            private set

        var onConfirm: ((AlertDialogUpdate) -> Unit)? = null
            private set

        var onCancel: ((AlertDialogUpdate) -> Unit)? = null
            private set

        /**
         * Each call makes a new dialog from the Builder's current values.
         */
        fun build(): AlertDialogUpdate {
            return AlertDialogUpdate(this)
        }

        fun setTitleText(title: String): Builder {
            this.titleText = title
            return this
        }

        fun setConfirmText(title: String): Builder {
            this.confirmText = title
            return this
        }

        fun setCancelText(title: String): Builder {
            this.cancelText = title
            return this
        }

        fun setOnClose(onClose: (dialog: AlertDialogUpdate) -> Unit): Builder {
            this.onClose = onClose
            return this
        }

        fun setOnConfirm(onConfirm: (dialog: AlertDialogUpdate) -> Unit): Builder {
            this.onConfirm = onConfirm
            return this
        }

        fun setOnCancel(onCancel: (dialog: AlertDialogUpdate) -> Unit): Builder {
            this.onCancel = onCancel
            return this
        }

        fun setCancelable(cancel: Boolean): Builder {
            this.isCancelable = cancel
            return this
        }
    }

    companion object {
        const val TAG = "com.alertDialog.quit"
    }
}
