/*
 * Copies an asset path from the app's assets into an existing directory on disk, following asset
 * subdirectories. copyAssets checks the destination, times the run and turns any exception into a
 * false result. copyAssetsRecursively walks the asset tree and hands each file to copyAssetFile,
 * which streams one asset into a file named after its last path segment.
 */
package com.miui.extraphoto.common.feature.watermark

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files

object AssetsUtils {

    private const val TAG = "AssetsUtils"

    fun copyAssets(context: Context, assetsPath: String, filePath: String): Boolean {
        val dstFile = File(filePath)
        // The destination must already exist as a directory, and a null listing means it cannot be
        // read, so the copy is refused.
        if (dstFile.exists() && dstFile.isDirectory) {
            if (dstFile.list() == null) {
                Log.e(TAG, "dstContent is null")
                return false
            }
        } else {
            Log.e(TAG, "targetDir is null or not a directory")
            return false
        }
        val startTime = System.currentTimeMillis()
        // Any exception from the walk, including IOException, is caught here, so the method
        // returns false instead of throwing.
        val result = runCatching {
            copyAssetsRecursively(context, assetsPath, dstFile)
            true
        }
        result.getOrNull()?.run {
            Log.w(TAG, "copy assets success")
            Log.d(TAG, "copy assets cost = ${System.currentTimeMillis() - startTime}")
        }
        result.exceptionOrNull()?.run {
            Log.e(TAG, "copy assets failed")
            Log.e(TAG, "$this")
        }
        return result.isSuccess
    }

    private fun copyAssetsRecursively(context: Context, assetPath: String, targetDir: File) {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw IOException("Failed to create directory: ${targetDir.absolutePath}")
        }

        val children = context.assets.list(assetPath)

        // An asset path with no children is treated as a single file and copied into targetDir.
        if (children == null || children.isEmpty()) {
            copyAssetFile(context, assetPath, targetDir)
            return
        }

        for (child in children) {
            val childAssetPath = if (assetPath.isEmpty()) child else "$assetPath/$child"
            val targetFile = File(targetDir, child)
            // Try the child as a file first; if that fails, treat it as a directory
            val result = runCatching {
                copyAssetFile(context, childAssetPath, targetFile.parentFile!!)
            }
            // A child that opens as a file is written into targetDir; if opening fails, it is
            // copied as a subdirectory into targetDir/child.
            if (result.isFailure) {
                copyAssetsRecursively(context, childAssetPath, targetFile)
            }
        }
    }

    private fun copyAssetFile(context: Context, assetPath: String, targetDir: File) {
        // For "fonts/a.ttf" the file name is "a.ttf"; an existing file of that name is
        // overwritten.
        val fileName = if (assetPath.contains("/")) {
            assetPath.substringAfterLast("/")
        } else {
            assetPath
        }
        val targetFile = File(targetDir, fileName)
        context.assets.open(assetPath).use { input ->
            Files.newOutputStream(targetFile.toPath()).use { output ->
                input.copyTo(output, bufferSize = 1024)
            }
        }
    }
}
