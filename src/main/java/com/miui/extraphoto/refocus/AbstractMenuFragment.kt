/*
 * Base class for refocus menu fragments. While attached, it keeps the host activity as a
 * ViewInterface. It also turns a back press with pending edits into a discard-confirm dialog.
 * Subclasses report pending edits through isEmpty and supply the save path through
 * onSaveFromConfirmDialog. The other hooks do nothing unless overridden.
 */
package com.miui.extraphoto.refocus

import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import com.miui.extraphoto.common.mvvm.BaseMvvmFragment
import com.miui.extraphoto.common.widget.AlertDialogFragment

abstract class AbstractMenuFragment<VM : ViewModel, VDB : ViewDataBinding> : BaseMvvmFragment<VM, VDB>(), MetaDataProviderAttachable {

    protected var mViewInterface: ViewInterface? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements ViewInterface is kept, so the dialog's exit branch depends
        // on the activity implementing it.
        if (context is ViewInterface) {
            mViewInterface = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mViewInterface = null
    }

    protected abstract fun isEmpty(): Boolean

    open fun onSave() {
    }

    open fun onExit() {
    }

    open fun notifyInitLoadUi() {
    }

    open fun notifyInitLoadProcess() {
    }

    open fun setFocusPoint(pointF: PointF) {
    }

    /**
     * Returns true to consume the back press when edits exist and the dialog is shown instead;
     * false lets the caller handle back normally.
     */
    fun onBackPressed(): Boolean {
        if (!isEmpty()) {
            showConfirmDialog()
            return true
        }
        return false
    }

    protected abstract fun onSaveFromConfirmDialog()

    protected fun trySetSaveButtonEnable(enable: Boolean) {
        val activity = activity
        // Only a RefocusActivity host has a save button to toggle; with any other host the call
        // does nothing.
        if (activity is RefocusActivity) {
            activity.setSaveButtonEnable(enable)
        }
    }

    private fun showConfirmDialog() {
        val fragment = AlertDialogFragment.Builder()
                .setMessage(R.string.refocus_discard_confirm_message)
                .setPositiveButton(R.string.refocus_discard_positive_btn)
                .setNegativeButton(R.string.refocus_discard_negative_btn)
                .setCancellable(true)
                .build()
        fragment.setCallbacks(object : AlertDialogFragment.Callbacks {
            override fun onClick(dialog: AlertDialogFragment, which: Int) {
                // The positive button saves; every other button exits through the host without
                // saving.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSaveFromConfirmDialog()
                } else {
                    mViewInterface!!.onExit()
                }
            }

            override fun onCancel(dialog: AlertDialogFragment) {
            }

            override fun onDismiss(dialog: AlertDialogFragment) {
            }
        })
        fragment.showAllowingStateLoss(fragmentManager, "dialog_confirm")
    }
}
