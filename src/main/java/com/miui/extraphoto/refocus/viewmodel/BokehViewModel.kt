/*
 * Holds the refocus screen's state and drives its startup. initData turns the launching Intent
 * into a Storage for BokehRepository, and startDecodeImage has the repository decode with this
 * object as its IExtractListener. The listener callbacks initialise the native context and post
 * results. notifyInitPresenter then builds an EffectManager and either ends the screen or tells
 * the UI to build its controls. The UI observes the LiveData and Observable fields, and
 * LiveData.value is assigned directly, which the library requires on the main thread.
 */
package com.miui.extraphoto.refocus.viewmodel

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import com.miui.extraphoto.common.BaseIntentConstants
import com.miui.extraphoto.common.mvvm.BaseViewModel
import com.miui.extraphoto.common.storage.Storage
import com.miui.extraphoto.common.utils.StaticContext
import com.miui.extraphoto.refocus.AbstractEffectProvider
import com.miui.extraphoto.refocus.DualPhotoNativeContext
import com.miui.extraphoto.refocus.EffectManager
import com.miui.extraphoto.refocus.R
import com.miui.extraphoto.refocus.message.FinishMessage
import com.miui.extraphoto.refocus.model.BokehRepository
import com.miui.extraphoto.refocus.model.IExtractListener
import java.io.File

class BokehViewModel : BaseViewModel(), IExtractListener {
    companion object {
        private const val TAG = "BokehViewModel"
    }

    private var mEffectManager: EffectManager? = null

    var mPresenters: Array<AbstractEffectProvider>? = null
        private set

    /**
     * Seen from Java as isFirstProcess(); only refreshDisplayBitmap(Boolean) sets it.
     */
    @get:JvmName("isFirstProcess")
    var firstProcess = false
        private set

    val dualPhotoNativeContext = DualPhotoNativeContext()

    val title = ObservableField("")

    val visibleBottomView = ObservableBoolean(true)

    val currentSelectIndex = ObservableField<Int>()

    val finishLoadPreviewLiveData = MutableLiveData<Boolean>()
    val loadTransitionBitmapLiveData = MutableLiveData<Bitmap>()
    val finishLiveData = MutableLiveData<FinishMessage>()
    val selectIndexLiveData = MutableLiveData<Int>()
    val initRadioGroupLiveData = MutableLiveData<Boolean>()
    val notifyInitLoadUiLiveData = MutableLiveData<Boolean>()
    val startTransitionLiveData = MutableLiveData<Boolean>()

    val refreshBitmapLiveData = MutableLiveData<Bitmap>()

    val afterBokehInitNativeLiveData = MutableLiveData<Boolean>()
    val saveEndLiveData = MutableLiveData<Any>()

    var useUltraHDR = false
        private set

    /**
     * The cast works because createRepository returns a BokehRepository.
     */
    val model: BokehRepository
        get() = repository as BokehRepository

    override fun createRepository(): BokehRepository {
        return BokehRepository()
    }

    fun initData(intent: Intent?) {
        if (intent == null) {
            // A null intent ends the screen with code 0 and no message.
            finishLiveData.value = FinishMessage(0, null)
            return
        }

        var data: Uri? = intent.data
        var path: String? = intent.getStringExtra("extra_path")
        Log.d(TAG, "data = $data, path = $path")

        if (data == null) {
            if (path.isNullOrEmpty()) {
                Log.e(TAG, "can not support refocus ,reason : extra_path is empty")
                finishLiveData.value = FinishMessage(
                    0,
                    StaticContext.sGetAndroidContext().getString(R.string.refocus_photo_not_support)
                )
                return
            }
            data = Uri.fromFile(File(path))
        } else if (TextUtils.isEmpty(path)) {
            path = data.lastPathSegment
            Log.w(TAG, "path is $path")
        }

        // The flag defaults to false when the extra is absent.
        useUltraHDR = intent.getBooleanExtra(BaseIntentConstants.getEXTRA_XDR_PHOTO_ENABLE(), false)
        model.initDataSource(Storage(path!!, data!!))
    }

    fun refreshDisplayBitmap() {
        val bitmap = model.photoInfoProvider.displayBitmap
        // A null display bitmap leaves the last posted bitmap in place.
        bitmap?.let { refreshBitmapLiveData.value = it }
    }

    fun refreshDisplayBitmap(firstProcess: Boolean) {
        // Set before the refresh, so observers of refreshBitmapLiveData can read the new value
        // through isFirstProcess.
        this.firstProcess = firstProcess
        refreshDisplayBitmap()
    }

    fun startDecodeImage() {
        model.startDecodeImage(this)
    }

    fun onItemChecked(checkedId: Int) {
        Log.d(TAG, "onItemChecked , checkedId =  $checkedId")
        // A checkedId of -1 is ignored, which keeps the previous selection in both the field and
        // the LiveData.
        if (checkedId != -1) {
            currentSelectIndex.set(checkedId)
            selectIndexLiveData.value = checkedId
        }
    }

    override fun onTransitionBitmapLoaded(bitmap: Bitmap) {
        loadTransitionBitmapLiveData.value = bitmap
    }

    override fun onLoadFinished(result: Boolean) {
        if (result) {
            // The native context is initialised from the photo info before the repository releases
            // its init data. On failure, only finishLoadPreviewLiveData is posted, with false.
            dualPhotoNativeContext.initNative(model.photoInfoProvider)
            model.releaseInitData()
            afterBokehInitNativeLiveData.value = true
        }
        finishLoadPreviewLiveData.value = result
    }

    fun notifyInitPresenter() {
        // Both this check and the presenter check end the screen with code 1 and the not-supported
        // message.
        if (!model.photoInfoProvider.isPhotoSupport) {
            Log.d(TAG, "can not support refocus ,reason : photo not supported")
            finishLiveData.value =
                FinishMessage(1, getString(R.string.refocus_photo_not_support))
            return
        }

        val effectManager = EffectManager(model.photoInfoProvider)
        // Both fields are stored before the emptiness check, so mPresenters may hold an empty
        // array after a failed call.
        mEffectManager = effectManager
        val presenters = effectManager.presenters
        mPresenters = presenters

        if (presenters.isNullOrEmpty()) {
            Log.d(TAG, "can not support refocus ,reason : mPresenters is null")
            finishLiveData.value =
                FinishMessage(1, getString(R.string.refocus_photo_not_support))
            return
        }
        // On success the three signals are posted in this order.
        initRadioGroupLiveData.value = true
        notifyInitLoadUiLiveData.value = true
        startTransitionLiveData.value = true
    }

    fun onDestroy() {
        model.onCleared()
    }
}
