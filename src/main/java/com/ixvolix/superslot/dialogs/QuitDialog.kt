/*
 * Shows a confirm/cancel dialog whose texts, outside-touch behaviour and button callbacks come
 * from a chained Builder. Callers set values on Builder, call build() to get a QuitDialog holding
 * that Builder, then call show(), which adds the fragment through the Builder's FragmentManager
 * under TAG. onCreateDialog inflates the layout and connects the close icon, confirm frame and
 * cancel text to the Builder's callbacks. The isShowing flag is set in show() and cleared in
 * onDismiss, and it keeps one instance from being added twice while it is up.
 */
package com.ixvolix.superslot.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ixvolix.superslot.R

/**
 * The Builder is held by reference, so its texts and callbacks are read when the view is built and
 * again on each click. The no-argument constructor is the one the system uses to recreate the
 * fragment; that copy has no Builder, so it closes.
 */
class QuitDialog(): DialogFragment() {

    /**
     * Set only by the secondary constructor; onCreate checks isInitialized to detect a copy made
     * through the no-argument constructor.
     */
    private lateinit var builder: Builder

    constructor(builder: Builder) : this() {
        this.builder = builder
    }

    companion object {
        /**
         * Fragment tag passed to add() in show().
         */
        const val TAG = "com.dialog.quit"
    }

    /**
     * Collects texts, callbacks and the cancelable flag, and every setter returns the same Builder
     * so calls can be chained; manager is the FragmentManager that show() commits into.
     */
    class Builder(val manager: FragmentManager) {
        /**
         * These defaults are used when the matching setter is never called.
         */
        private var mTitleText: String = "ยืนยันการออกจากเกมส์?"
        private var mConfirmText: String = "ตกลง"
        private var mCancelText: String = "ยกเลิก"
        val titleText: String get() {
            return mTitleText
        }
        val confirmText: String  get() {
            return mConfirmText
        }
        val cancelText: String  get() {
            return mCancelText
        }

        /**
         * Read only in onCreateDialog, where it decides whether a touch outside the dialog cancels
         * it.
         */
        var isCancelable = true
            private set

        /**
         * Null means the matching button only dismisses; a non-null callback takes over, and the
         * dialog closes only if that callback calls dismiss itself.
         */
        private var mOnClose: ((QuitDialog) -> Unit)? = null
        private var mOnConfirm: ((QuitDialog) -> Unit)? = null
        private var mOnCancel: ((QuitDialog) -> Unit)? = null
        val onClose: ((QuitDialog) -> Unit)? get() {
            return mOnClose
        }
        val onConfirm: ((QuitDialog) -> Unit)? get() {
            return mOnConfirm
        }
        val onCancel: ((QuitDialog) -> Unit)? get() {
            return mOnCancel
        }

        /**
         * The new dialog keeps a reference to this Builder, so setter calls made after build()
         * still change the texts if the view is built later, and they change the callbacks that
         * run on later clicks.
         */
        fun build(): QuitDialog {
            return QuitDialog(this)
        }

        fun setTitleText(title: String): Builder {
            this.mTitleText = title
            return this
        }

        fun setConfirmText(title: String): Builder {
            this.mConfirmText = title
            return this
        }

        fun setCancelText(title: String): Builder {
            this.mCancelText = title
            return this
        }

        fun setOnClose(onClose: ((QuitDialog) -> Unit)): Builder {
            this.mOnClose = onClose
            return this
        }
        
        fun setOnConfirm(onConfirm: ((QuitDialog) -> Unit)): Builder {
            this.mOnConfirm = onConfirm
            return this
        }

        fun setOnCancel(onCancel: ((QuitDialog) -> Unit)): Builder {
            this.mOnCancel = onCancel
            return this
        }
        
        fun setCancelable(cancel: Boolean): Builder {
            this.isCancelable = cancel
            return this
        }
    }

    /**
     * Guards show() against adding the same fragment twice; it is public, so callers can also read
     * it.
     */
    var isShowing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::builder.isInitialized) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When the fragment has no activity, the default Dialog from DialogFragment is returned
        // instead.
        return activity?.let { activity ->
            val dialog = Dialog(activity)
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(builder.isCancelable)
            this.setContentView(dialog)
            this.setDialogWidth(dialog, activity, 0.6f)
            dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    private fun setContentView(dialog: Dialog) {
        dialog.setContentView(R.layout.layout_quit_dialog)
        val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val tvConfirm = dialog.findViewById<TextView>(R.id.tv_confirm)
        val tvCancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val ivClose = dialog.findViewById<View>(R.id.iv_close)
        val btnConfirm = dialog.findViewById<View>(R.id.frm_confirm)
        
        tvTitle.text = builder.titleText
        tvConfirm.text = builder.confirmText
        tvCancel.text = builder.cancelText

        // Each button dismisses the dialog only when no callback is set for it
        ivClose.setOnClickListener {
            val onCloseFn = builder.onClose
            if (onCloseFn == null || onCloseFn.invoke(this@QuitDialog) == null) {
                this@QuitDialog.dismiss()
            }
        }

        btnConfirm.setOnClickListener {
            val onConfirmFn = builder.onConfirm
            if (onConfirmFn == null || onConfirmFn.invoke(this@QuitDialog) == null) {
                this@QuitDialog.dismiss()
            }
        }
        
        // The cancel listener sits on the text view, while confirm uses the surrounding frame, so
        // cancel reacts only to taps on the text itself.
        tvCancel.setOnClickListener {
            val onCancelFn = builder.onCancel
            if (onCancelFn == null || onCancelFn.invoke(this@QuitDialog) == null) {
                this@QuitDialog.dismiss()
            }
        }
    }

    private fun setDialogWidth(dialog: Dialog, activity: Activity, scale: Float = 0.9f) {
    }

    fun show() {
        if (isShowing) {
            return
        }
        try {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, at the cost that the addition may be lost if the activity is recreated.
            with(builder.manager.beginTransaction()) {
                add(this@QuitDialog, TAG)
                commitAllowingStateLoss()
                // Set as soon as the commit is scheduled, not when the dialog actually appears,
                // because the commit runs asynchronously.
                isShowing = true
            }
        } catch (e:IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
    	// Cleared here, so show() no longer returns early for this instance after it has been
    	// dismissed.
    	isShowing = false
        super.onDismiss(dialog)
    }
}
