/*
 * Hosts the refocus editor: it shows the preview, lets the user pick an effect tab and tap a focus
 * point, and returns the saved file to the caller. initData connects the BokehViewModel's LiveData
 * to the views and then starts decoding. From there the view model drives each stage: preview
 * loaded, presenters initialised, one radio button per presenter, a fragment for the selected one,
 * then save or finish. The fragment in mFragment receives taps, save clicks and back presses.
 */
package com.miui.extraphoto.refocus

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.miui.extraphoto.common.mvvm.BaseMvvmActivity
import com.miui.extraphoto.refocus.databinding.ActivityBokehBinding
import com.miui.extraphoto.refocus.manager.CoordinateManager
import com.miui.extraphoto.refocus.message.FinishMessage
import com.miui.extraphoto.refocus.utils.RefocusTrackingUtil
import com.miui.extraphoto.refocus.viewmodel.BokehViewModel
import com.miui.extraphoto.refocus.widget.RefocusPreviewView
import java.io.File

class RefocusActivity : BaseMvvmActivity(), ViewInterface {
    private val bokehViewModel get() = viewModel as BokehViewModel
    private val binding get() = dataBinding as ActivityBokehBinding
    private val mCoordinateManager = CoordinateManager()
    private var mFragment: AbstractMenuFragment<*, *>? = null
    private var mSavingDialog: ProgressDialog? = null
    /**
     * Becomes true when startTransitionLiveData fires; isInitFinish reports it.
     */
    private var mInitFinish = false
    /**
     * Taken when the activity object is built; the save event reports the time elapsed since then.
     */
    private val mEnterTime = System.currentTimeMillis()

    override fun providerView() = R.layout.activity_bokeh

    @Suppress("UNCHECKED_CAST")
    override fun providerViewModel() = BokehViewModel::class.java as Class<ViewModel>

    override fun initView() {
        binding.viewModel = bokehViewModel
        binding.discard.setOnClickListener { onBackPressed() }
        binding.save.setOnClickListener { mFragment?.onSave() }
        binding.save.isEnabled = false
        binding.displayView.setPointClickListener(object : RefocusPreviewView.OnPointClickListener {
            override fun onPointClick(point: PointF) {
                val fragment = mFragment ?: return
                // A copy is converted, so the listener's point is left untouched. On each tap,
                // coordinate info is attached using the view's current size before the copy goes
                // through convertPointFromViewToBitmap to the fragment.
                val bitmapPoint = PointF(point.x, point.y)
                mCoordinateManager.attachCoordinateInfo(binding.displayView.width, binding.displayView.height, bokehViewModel.model.photoInfoProvider)
                mCoordinateManager.convertPointFromViewToBitmap(bitmapPoint)
                fragment.setFocusPoint(bitmapPoint)
            }
        })
    }

    override fun initData() {
        val vm = bokehViewModel
        vm.finishLiveData.observe(this) { message ->
            message.toastMessage?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
            finish()
        }
        vm.loadTransitionBitmapLiveData.observe(this) { binding.displayView.setImageBitmap(it) }
        vm.refreshBitmapLiveData.observe(this) { binding.displayView.setImageBitmap(it) }
        // A failed preview load ends the activity through finishLiveData, with a toast saying the
        // photo is not supported.
        vm.finishLoadPreviewLiveData.observe(this) { loaded ->
            if (loaded) {
                vm.notifyInitPresenter()
            } else {
                vm.finishLiveData.value = FinishMessage(1, getString(R.string.refocus_photo_not_support))
            }
        }
        vm.initRadioGroupLiveData.observe(this) { initRadioGroup() }
        vm.selectIndexLiveData.observe(this) { showFragment(it) }
        vm.notifyInitLoadUiLiveData.observe(this) { mFragment?.notifyInitLoadUi() }
        vm.startTransitionLiveData.observe(this) {
            mInitFinish = true
            mFragment?.notifyInitLoadProcess()
        }
        vm.saveEndLiveData.observe(this) {
            // The payload is a Triple: the first item is the saved path, the third is the effect
            // name, and the second is ignored.
            val (path, _, effect) = it as Triple<*, *, *>
            RefocusTrackingUtil.trackSave(System.currentTimeMillis() - mEnterTime, effect as String?)
            // Hands the saved JPEG back to the caller as a file uri, marked as a refocus edit.
            val data = Intent().setDataAndType(Uri.fromFile(File(path as String)), "image/jpeg")
            data.putExtra("extra_photo_edit_type", "extra_photo_editor_type_refocus")
            setResult(RESULT_OK, data)
            finish()
        }
        RefocusTrackingUtil.trackEnter()
        vm.initData(intent)
        vm.startDecodeImage()
    }

    private fun initRadioGroup() {
        val group = binding.scrollView.getChildAt(0) as RadioGroup
        bokehViewModel.mPresenters!!.forEachIndexed { index, presenter ->
            val item = layoutInflater.inflate(R.layout.refocus_radio_item, group, false) as RadioButton
            // Each button's id is its presenter's index, so the checked id passed to onItemChecked
            // is that index.
            item.id = index
            item.setText(presenter.titleStringRes)
            group.addView(item)
        }
        group.setOnCheckedChangeListener { _, checkedId -> bokehViewModel.onItemChecked(checkedId) }
        // Checking the first button fires the listener above with index 0.
        group.check(0)
    }

    private fun showFragment(index: Int) {
        val presenter = bokehViewModel.mPresenters!![index]
        val transaction = supportFragmentManager.beginTransaction()
        // Fragments are hidden and shown rather than replaced, so each presenter keeps one
        // fragment, found again by its tag.
        mFragment?.let { transaction.hide(it) }
        var fragment = supportFragmentManager.findFragmentByTag(presenter.operatingFragmentTag)
        if (fragment == null) {
            fragment = presenter.generateOperatingFragment()
            transaction.add(R.id.menu_container, fragment, presenter.operatingFragmentTag)
        } else {
            transaction.show(fragment)
        }
        // Commits at once, so mFragment points to an added fragment right away; allowing state
        // loss keeps a commit after onSaveInstanceState from throwing.
        transaction.commitNowAllowingStateLoss()
        mFragment = fragment as AbstractMenuFragment<*, *>
    }

    @Deprecated("Deprecated in Java")
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Each fragment that implements MetaDataProviderAttachable gets the photo info provider
        // and native context when it attaches.
        if (fragment is MetaDataProviderAttachable) {
            fragment.attachPhotoInfoProvider(bokehViewModel.model.photoInfoProvider)
            fragment.attachDualPhotoNativeContext(bokehViewModel.dualPhotoNativeContext)
        }
    }

    fun setSaveButtonEnable(enable: Boolean) {
        binding.save.isEnabled = enable
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment may consume back; otherwise, or when there is no fragment, the edit is
        // cancelled.
        if (mFragment?.onBackPressed() != true) {
            onExit()
        }
    }

    override fun onExit() {
        RefocusTrackingUtil.trackCancel()
        finish()
    }

    override fun isInitFinish() = mInitFinish

    override fun onShowSaveLoading() {
        mSavingDialog = ProgressDialog.show(this, null, getString(R.string.refocus_saving), true, false)
    }

    override fun onDestroy() {
        // The saving dialog is dismissed so that it does not outlive the window.
        mSavingDialog?.dismiss()
        // The view model is torn down only when the activity is finishing, not when it is
        // recreated.
        if (isFinishing) {
            bokehViewModel.onDestroy()
        }
        super.onDestroy()
    }
}
