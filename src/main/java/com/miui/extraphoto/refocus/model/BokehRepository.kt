/*
 * Wraps a PhotoInfoProvider and runs its extraction observable on the IO scheduler, delivering
 * results on the main thread to an IExtractListener. The subscription's Disposable is stored so
 * onCleared can cancel it. Each bitmap goes to onTransitionBitmapLoaded, and the stream ends with
 * onLoadFinished(true) on completion or onLoadFinished(false) on error.
 */
package com.miui.extraphoto.refocus.model

import android.graphics.Bitmap
import android.util.Log
import com.miui.extraphoto.common.mvvm.BaseRepository
import com.miui.extraphoto.common.storage.Storage
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BokehRepository : BaseRepository {

    val photoInfoProvider: PhotoInfoProvider = PhotoInfoProvider()

    private var disposable: Disposable? = null

    fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    /**
     * Does nothing if there is no subscription yet or it is already disposed.
     */
    fun onCleared() {
        disposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    fun initDataSource(storage: Storage) {
        photoInfoProvider.initDataSource(storage)
    }

    fun startDecodeImage(extractListener: IExtractListener) {
        photoInfoProvider.getExtractPhotoObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Bitmap> {
                // This runs before any emission, so onCleared can cancel even before the first
                // bitmap arrives.
                override fun onSubscribe(d: Disposable) {
                    setDisposable(d)
                }

                override fun onNext(bitmap: Bitmap) {
                    extractListener.onTransitionBitmapLoaded(bitmap)
                }

                // RxJava delivers either an error or completion, never both, so onLoadFinished is
                // called once per subscription.
                override fun onError(e: Throwable) {
                    Log.e(TAG, "extract failed, message is ${e.message}")
                    extractListener.onLoadFinished(false)
                }

                override fun onComplete() {
                    extractListener.onLoadFinished(true)
                }
            })
    }

    fun releaseInitData() {
        photoInfoProvider.releaseInitData()
    }

    companion object {
        private const val TAG = "BokehRepository"
    }
}
