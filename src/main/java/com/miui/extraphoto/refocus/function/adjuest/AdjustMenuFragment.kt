/*
 * Links an F-number slider to AdjustMenuViewModel and sends the view model's LiveData back into
 * the UI and into the activity's BokehViewModel. initData registers the observers. The init-finish
 * signal then sets up the slider adapter on the seek bar, and each later selection updates the
 * label and asks the view model to refocus at that index. Each display refresh enables saving and
 * hands the bitmap refresh to BokehViewModel, passing whether it is the first one. Save results go
 * to BokehViewModel on success, and they also set whether the slider is enabled.
 */
package com.miui.extraphoto.refocus.function.adjuest

import android.graphics.PointF
import androidx.lifecycle.ViewModelProvider
import com.miui.extraphoto.common.utils.LinearMotorHelper
import com.miui.extraphoto.refocus.AbstractMenuFragment
import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.IPhotoInfoProvider
import com.miui.extraphoto.refocus.R
import com.miui.extraphoto.refocus.databinding.RefocusFragmentAdjustBinding
import com.miui.extraphoto.refocus.function.adjuest.viewmodel.AdjustMenuViewModel
import com.miui.extraphoto.refocus.function.adjuest.widget.ExtraSlideFNumberAdapter
import com.miui.extraphoto.refocus.function.adjuest.widget.SelectChangeListener
import com.miui.extraphoto.refocus.viewmodel.BokehViewModel

class AdjustMenuFragment : AbstractMenuFragment<AdjustMenuViewModel, RefocusFragmentAdjustBinding>() {

    companion object

    private var mFNumberAdapter: ExtraSlideFNumberAdapter? = null
    /**
     * Scoped to the activity, so other holders of this activity's BokehViewModel share its
     * saveEndLiveData and display refreshes.
     */
    private val bokehViewModel: BokehViewModel by lazy {
        ViewModelProvider(requireActivity()).get(BokehViewModel::class.java)
    }

    /**
     * Returned by isEmpty(). isEmptyLiveData overwrites it, and any slider selection sets it to
     * false.
     */
    private var mIsEmpty = true
    /**
     * Only the first refreshDisplayBitmap call receives true, because the flag is cleared right
     * after that call.
     */
    private var mFirstProcess = true


    override fun initView() {
        dataBinding.viewModel = viewModel
        // Must exist before the init-finish observer runs, since that observer dereferences it
        // with !!.
        mFNumberAdapter = ExtraSlideFNumberAdapter(activity)
    }

    override fun initData() {
        viewModel.init()
        registerObserver()
        // Processing starts here only if the host already reports init finished; otherwise
        // notifyInitLoadProcess is the path that calls processRefocusWithInit.
        if (mViewInterface?.isInitFinish() == true) {
            viewModel.processRefocus()
        }
        // Saving stays disabled until the refresh-display observer enables it.
        trySetSaveButtonEnable(false)
    }

    private fun registerObserver() {
        viewModel.getInitFinishLiveData().observe(this) {
            if (it == true) {
                // Runs in a later main-thread pass; the select-change listener is attached last,
                // after the initial selection is set.
                dataBinding.seekBar.post {
                    mFNumberAdapter!!.setCount(viewModel.getRefocusData().count)
                    mFNumberAdapter!!.setDefaultIndex(viewModel.getRefocusData().currentIndex)
                    mFNumberAdapter!!.setCurrentIndex(viewModel.getRefocusData().currentIndex)
                    viewModel.enableSlideView(true)
                    dataBinding.seekBar.setDrawAdapter(mFNumberAdapter)
                    dataBinding.seekBar.setJustifyEnabled(true)
                    dataBinding.seekBar.setOnPositionSelectListener(mFNumberAdapter)
                    dataBinding.seekBar.setSelection(viewModel.getRefocusData().currentIndex)
                    mFNumberAdapter!!.setSelectChangeListener(mSelectChangeListener)
                }
                // The label is set immediately, before the posted slider setup executes.
                val displayFText = viewModel.mAbstractAdjustProcessor.getDisplayText(viewModel.getRefocusData().currentIndex)
                setFNumber(displayFText)
            }
        }

        viewModel.isEmptyLiveData.observe(this) {
            mIsEmpty = it!!
        }

        viewModel.getRefreshDisplayLiveData().observe(this) {
            trySetSaveButtonEnable(true)
            bokehViewModel.refreshDisplayBitmap(mFirstProcess)
            if (mFirstProcess) {
                mFirstProcess = false
            }
        }

        viewModel.getSaveResultLiveData().observe(this) {
            // On success, the result payload and the generateStaticString text are published for
            // the save-end handling.
            if (it!!.first == true) {
                bokehViewModel.saveEndLiveData.value = Triple(it.second, false, viewModel.generateStaticString())
            }
            // The slider's enabled state follows the save outcome, so a failed save leaves it
            // disabled.
            viewModel.enableSlideView(it.first!!)
        }

        viewModel.getSlideViewEnableLiveData().observe(this) {
            mFNumberAdapter?.setEnable(it!!)
        }
    }

    override fun attachPhotoInfoProvider(photoInfoProvider: IPhotoInfoProvider) {
        viewModel.mPhotoInfoProvider = photoInfoProvider
    }

    override fun attachDualPhotoNativeContext(dualPhotoNativeContext: DualPhotoNativeContext) {
        viewModel.mDualPhotoNativeContext = dualPhotoNativeContext
    }

    override fun isEmpty(): Boolean {
        return mIsEmpty
    }


    override fun onSaveFromConfirmDialog() {
        onSave()
    }

    override fun notifyInitLoadProcess() {
        viewModel.processRefocusWithInit()
    }

    override fun notifyInitLoadUi() {

    }

    /**
     * The loading indicator is shown first; completion arrives through the save-result observer.
     */
    override fun onSave() {
        mViewInterface?.onShowSaveLoading()
        viewModel.doSave()
    }

    override fun onExit() {
        mViewInterface?.onExit()
    }

    override fun providerView(): Int {
        return R.layout.refocus_fragment_adjust
    }

    override fun providerViewModel(): Class<out AdjustMenuViewModel> {
        return AdjustMenuViewModel::class.java as Class<out AdjustMenuViewModel>
    }

    /**
     * Switches between the closed state, which has no icon and closed text, and an F-number label
     * with an icon and a formatted accessibility description on the seek bar.
     */
    private fun setFNumber(displayFText: String) {
        // "1000.0" stands for the refocus effect being turned off
        if (displayFText == "1000.0") {
            dataBinding.fNumber.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            dataBinding.fNumber.text = getString(R.string.refocus_close)
            dataBinding.seekBar.contentDescription = getString(R.string.refocus_close)
        } else {
            dataBinding.fNumber.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.refocus_adjust_f_number, 0, 0, 0
            )
            dataBinding.fNumber.text = displayFText
            dataBinding.seekBar.contentDescription =
                String.format(getString(R.string.acc_refocus_slider), displayFText)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
    }

    override fun setFocusPoint(pointF: PointF) {
        viewModel.setFocusPoint(pointF.x, pointF.y)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Only becoming visible triggers reprocessing with the existing data; hiding does nothing.
        if (!hidden) {
            viewModel.processRefocusWithHasData()
        }
    }

    private val mSelectChangeListener = object : SelectChangeListener {
        // Gives haptic feedback, updates the label, then re-renders at the new index and marks the
        // menu as changed for isEmpty().
        override fun onSelectChanged(last: Int, position: Int) {
            LinearMotorHelper.performHapticFeedback(
                dataBinding.seekBar,
                LinearMotorHelper.HAPTIC_MESH_LIGHT,
                LinearMotorHelper.HAPTIC_GEAR_LIGHT
            )
            val displayFText = viewModel.mAbstractAdjustProcessor.getDisplayText(position)
            setFNumber(displayFText)
            viewModel.processRefocusWithNewIndex(position)
            mIsEmpty = false
        }

        override fun onActionDown() {

        }

        override fun onActonUp() {

        }

    }


}
