/*
 * Exposes device feature support to other apps through call() only. A caller names a feature
 * method and gets back a Bundle holding one boolean under "support". The package check runs first,
 * and method names it does not recognise still get a bundle, with false. The data overrides return
 * null or zero, so the provider serves no rows.
 */
package com.miui.extraphoto

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.miui.extraphoto.common.utils.AutoCropAccessUtils
import com.miui.extraphoto.docphoto.document.DocPhotoAccessUtils
import com.miui.extraphoto.motionphoto.MotionPhotoAccessUtils
import com.miui.extraphoto.refocus.config.RefocusAccessUtils

class AccessProvider : ContentProvider() {
    private val TAG: String = "AccessProvider"
    private val METHOD_REFOCUS_SUPPORT: String = "refocus_support"
    private val METHOD_DOC_PHOTO_SUPPORT: String = "docphoto_support"
    private val METHOD_MOTION_PHOTO_SUPPORT: String = "motionphoto_support"
    private val METHOD_AUTO_CROP_SUPPORT: String = "autocrop_support"
    private val KEY_SUPPORT: String = "support"
    private val ALLOWED_CALLING_PACKAGE: Array<String> = arrayOf(
        "com.miui.gallery",
        "com.android.camera"
    )
    /**
     * Nothing is set up here, since each answer is computed during its own call().
     */
    override fun onCreate(): Boolean {
        return true
    }

    // Only this app itself and the listed packages may query support flags.
    private fun checkRequestPackageAvailable(): Boolean {
        val sourcePackageName = callingPackage
        // TextUtils.equals handles a null callingPackage, which then matches neither this app's
        // name nor any listed entry.
        if (TextUtils.equals(sourcePackageName, context!!.packageName)) return true
        for (packageName in ALLOWED_CALLING_PACKAGE) {
            // Kotlin == on strings compares their contents and is null-safe, so a null caller just
            // fails every comparison.
            if (packageName == sourcePackageName) return true
        }
        return false
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // A rejected caller receives null rather than a bundle, which callers can tell apart from
        // a false flag.
        if (!checkRequestPackageAvailable()) return null
        // Stays false when the method name matches none of the four branches.
        var support = false
        if (method == METHOD_REFOCUS_SUPPORT) {
            support = RefocusAccessUtils.isSupport()
        } else if (method == METHOD_DOC_PHOTO_SUPPORT) {
            support = DocPhotoAccessUtils.isSupport()
        } else if (method == METHOD_MOTION_PHOTO_SUPPORT) {
            support = MotionPhotoAccessUtils.isSupport()
        } else if (method == METHOD_AUTO_CROP_SUPPORT) {
            support = AutoCropAccessUtils.isSupport()
        }
        val bundle = Bundle()
        bundle.putBoolean(KEY_SUPPORT, support)
        return bundle
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
