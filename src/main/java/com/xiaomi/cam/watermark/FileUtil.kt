/*
 * Builds the watermark catalogue from a two-level folder tree on disk, and mirrors watermark files
 * into /data/vendor/camera/watermarks through MiSysProxyV2. initWatermarks turns each group folder
 * into a WatermarkGroup and each item folder into a WatermarkItem, then prunes and sorts them.
 * sendJsonToMivi, sendDataToMivi, copyFile and saveBitmapToPNG do nothing until setWithMivi(true)
 * has been called, and createDirIfNeeded likewise does nothing. The remaining helpers work on the
 * local file system without that flag: MD5 hashing, copying and clearing user data, parsing
 * key=value strings, unzipping a byte array, and reading a watermark id from a zip held in memory.
 */
package com.xiaomi.cam.watermark

import android.graphics.Bitmap
import android.text.TextUtils
import com.android.camera.log.Log
import com.fasterxml.jackson.core.JsonFactory
import com.xiaomi.cam.watermark.customize.WatermarkItemLeica
import com.xiaomi.camera.misys_proxy.MiSysProxyV2
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.path.name
import kotlinx.coroutines.runBlocking

object FileUtil {
    private const val TAG: String = "FileUtil"

    /**
     * Shared switch for every MiSysProxyV2 write path, false by default, so the vendor mirroring
     * stays off until a caller enables it.
     */
    private var withMivi: Boolean = false

    fun setWithMivi(value: Boolean) {
        withMivi = value
    }

    /**
     * Searches all groups' containers in order for an item whose folderPath equals path, so an
     * item already built is reused rather than rebuilt; a null list or no match gives null.
     */
    private fun findItem(list: List<WatermarkGroup>?, path: Path): WatermarkItem? {
        return list?.flatMap { it.container }?.find { it.folderPath == path }
    }

    /**
     * Reads dir/<group>/<item> folders; a missing or non-directory dir, or a listing failure,
     * yields an empty list rather than an exception.
     */
    fun initWatermarks(
        dir: File?, list: List<WatermarkGroup>?,
        isInit: Boolean
    ): MutableList<WatermarkGroup> {
        val s = System.currentTimeMillis()
        val result = mutableListOf<WatermarkGroup>()
        if (dir == null || !dir.exists() || !dir.isDirectory) {
            Log.d(
                TAG, "initWatermarks: is null ${(dir == null)}, " +
                        "exist ${dir?.exists()}, isDirectory ${dir?.isDirectory}"
            )
            return result
        }
        val groupPathList = dir.listFiles() ?: return result
        // Sorting by name fixes the order groups are built in, which later becomes the tie order
        // for the stable priority sort.
        groupPathList.sortBy { it.name }
        Log.d(TAG, "group list ${groupPathList.joinToString(", ") { it.name }}")
        for (groupDir in groupPathList) {
            if (!groupDir.isDirectory) {
                continue
            }
            // When the group constructor throws, the whole group is skipped, so none of its item
            // folders are read.
            val group = try {
                WatermarkGroup(groupDir.toPath())
            } catch (e: Exception) { // bad group dir, it will not be used.
                Log.d(TAG, "initWatermarks: ${groupDir.name}  load failed, skip!!")
                continue
            }
            val watermarkPathList = groupDir.listFiles()
            if (watermarkPathList == null) {
                Log.d(TAG, "initWatermarks: ${groupDir.name}  list file is null")
                continue
            }
            watermarkPathList.sortBy { it.name }
            Log.d(TAG, "watermark list ${watermarkPathList.joinToString(", ") { it.name }}")
            for (watermarkDir in watermarkPathList) {
                if (!watermarkDir.isDirectory) {
                    continue
                }
                try {
                    val path = watermarkDir.toPath()
                    // A reused item keeps its state and ignores isInit; otherwise a folder named
                    // "1" gets WatermarkItemLeica and any other name gets WatermarkItem, and a
                    // failure drops only that item.
                    val watermark = findItem(list, path)
                        ?: if (watermarkDir.name == "1") {
                            WatermarkItemLeica(watermarkDir.toPath(), isInit)
                        } else {
                            WatermarkItem(watermarkDir.toPath(), isInit)
                        }
                    group.addWatermarkItem(watermark)
                } catch (e: Exception) {
                    Log.w(TAG, "initWatermarks: ${watermarkDir.name}  load failed, skip!!", e)
                }
            }
            // Groups in which no item loaded are left out of the result.
            if (group.container.isNotEmpty()) result.add(group)

        }
        Log.d(TAG, "initCost 1: ${System.currentTimeMillis() - s} ms")
        try {
            // Blocks the calling thread until refreshGroups returns; any exception is only
            // printed, and loading continues with the groups built so far.
            runBlocking {
                refreshGroups(result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        for (group in result) {
            // Drops items whose folder no longer exists on disk, checked after the refresh step.
            group.container.removeIf { isInvalidItem(it) }
        }
        for (group in result) {
            group.sortByPriority()
        }
        if (result.size > 1) {
            // The Kotlin sortBy comparison treats a null key as smallest, so groups with no meta
            // or no priority come first; the sort is stable, so equal priorities keep name order.
            result.sortBy { it.meta?.priority }
        }
        Log.d(TAG, "initCost 2: ${System.currentTimeMillis() - s} ms")
        return result
    }


    private fun isInvalidItem(item: WatermarkItem): Boolean {
        val file = item.folderPath.toFile()
        return !file.exists()
    }

    private suspend fun refreshGroups(groups: List<WatermarkGroup>) {
    }

    /**
     * Asks the proxy whether parent/name exists and creates it only if not; the path must have a
     * parent, and nothing happens while withMivi is false.
     */
    private fun createDirIfNeeded(path: Path) {
        if (withMivi) {
            if (!MiSysProxyV2.IsExists(path.parent.toString(), path.fileName.toString())) {
                Log.e(TAG, "createDir: ${path}")
                MiSysProxyV2.MiSysCreateFolder(path.parent.toString(), path.fileName.toString())
            }
        }
    }

    /**
     * Copies a single JSON file to /data/vendor/camera/watermarks/<group folder>/<item
     * folder>/<miviJsonName>, e.g. dirPath /w/g1/i2 with name mivi_3.json goes to
     * watermarks/g1/i2/mivi_3.json. It stops when the proxy reports /data/vendor/camera missing.
     */
    @JvmStatic
    fun sendJsonToMivi(dirPath: Path, miviJsonName: String) {
        if (!withMivi) {
            return
        }
        val start = System.currentTimeMillis()
        Log.d(TAG, "sendJsonToMivi: from path >: $dirPath")
        val rootFolder = FileSystems.getDefault().getPath("/data/vendor/camera")
        if (!MiSysProxyV2.IsExists(
                rootFolder.parent.toString(),
                rootFolder.fileName.toString()
            )
        ) {
            Log.e(TAG, "sendJsonToMivi: vendor path not exist")
            return
        }
        val parentFolder = rootFolder.resolve("watermarks")
        createDirIfNeeded(parentFolder)
        val groupFolder = parentFolder.resolve(dirPath.parent.fileName)
        createDirIfNeeded(groupFolder)
        createDirIfNeeded(groupFolder.resolve(dirPath.fileName))
        val overlayFile = Paths.get(dirPath.toString(), miviJsonName)
        val dst = Paths.get(groupFolder.resolve(dirPath.fileName).toString(), miviJsonName)
        copyFile(overlayFile, dst)
        Log.d(TAG, "sendJsonToMivi cost: ${System.currentTimeMillis() - start} ms")
    }

    /**
     * Uses the same destination layout as sendJsonToMivi but copies the whole item folder
     * recursively through copyDir.
     */
    @JvmStatic
    fun sendDataToMivi(dirPath: Path) {
        if (!withMivi) {
            return
        }
        val start = System.currentTimeMillis()
        Log.d(TAG, "sendDataToMivi: from path >: $dirPath")
        val rootFolder = FileSystems.getDefault().getPath("/data/vendor/camera")
        if (!MiSysProxyV2.IsExists(
                rootFolder.parent.toString(),
                rootFolder.fileName.toString()
            )
        ) {
            Log.e(TAG, "sendDataToMivi: vendor path not exist")
            return
        }
        val parentFolder = rootFolder.resolve("watermarks")
        createDirIfNeeded(parentFolder)
        val groupFolder = parentFolder.resolve(dirPath.parent.fileName)
        createDirIfNeeded(groupFolder)
        val dirFolder = groupFolder.resolve(dirPath.fileName)
        createDirIfNeeded(dirFolder)
        copyDir(dirPath, dirFolder)
        Log.d(TAG, "sendDataToMivi cost: ${System.currentTimeMillis() - start} ms")
    }

    /**
     * Recurses into subfolders, creating each one on the vendor side first. Files named
     * mivi_<digits>.json are skipped here because sendJsonToMivi sends them on their own.
     */
    private fun copyDir(srcDir: Path, dstDir: Path) {
        val dir = srcDir.toFile()
        if (!dir.exists() || !dir.isDirectory) {
            Log.d(TAG, "copyDir: Invalid directory path: $srcDir")
            return
        }

        val listFiles = dir.listFiles() ?: return
        // Matches names like mivi_12.json, but not mivi_a.json or mivi_12.json.bak.
        val pattern = Regex("^mivi_\\d+\\.json\$")
        for (src in listFiles) {
            if (src.isDirectory) {
                val subDir = dstDir.resolve(src.name)
                createDirIfNeeded(subDir)
                copyDir(src.toPath(), subDir)
            } else if (!pattern.matches(src.name)) {
                // A file is copied only when it is absent at the destination or its name contains
                // "force"; existing files are never refreshed otherwise.
                if (src.name.contains("force")
                    || !MiSysProxyV2.IsExists(dstDir.toString(), src.name)
                ) {
                    val dstFile = File(dstDir.resolve(src.name).toString())
                    copyFile(src.toPath(), dstFile.toPath())
                    // Verifies the copy by comparing the MD5 of the local file with the MD5 of the
                    // bytes read back through the proxy.
                    val srcMD5 = md5OfFile(src)
                    var dstMD5 = md5OfByteArray(
                        MiSysProxyV2.readFileByMemory(dstDir.toString(), src.name)
                    )
                    Log.d(TAG, "src MD5: $srcMD5, dst MD5: $dstMD5")

                    var retry = 0
                    // With post-increment the body runs for retry 1 through 5, so there are at
                    // most five re-copies; each pass reads back via MiSysReadBuffer rather than
                    // readFileByMemory.
                    while (retry++ < 5 && (srcMD5 != dstMD5)) {
                        Log.d(TAG, "src MD5: $srcMD5, dst MD5: $dstMD5, dst file is error! retry index: $retry")
                        copyFile(src.toPath(), dstFile.toPath())
                        dstMD5 = md5OfByteArray(
                            MiSysProxyV2.MiSysReadBuffer(dstDir.toString(), src.name)
                        )
                        // If the hashes still differ after the fifth re-copy, the destination file
                        // is erased so that a corrupt copy does not stay behind.
                        if (retry == 5 && srcMD5 != dstMD5) {
                            MiSysProxyV2.EraseFileOrDirectory(dstDir.toString(), src.name)
                            Log.e(TAG, "copyFile: copy file failed!")
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams the file in 4096-byte chunks into the digest, so large files are never held whole in
     * memory.
     */
    fun md5OfFile(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { fis ->
            val buffer = ByteArray(4096)
            var bytesRead = fis.read(buffer)
            while (bytesRead != -1) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = fis.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits (a byte of -1 formats as "ff"), giving a
        // 32-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun md5OfByteArray(data: ByteArray?): String {
        // Null or empty input returns "", which never equals a 32-digit hash, so such a read-back
        // always counts as a mismatch in copyDir.
        if (data == null || data.isEmpty()) {
            Log.w("FileUtil", "md5OfByteArray: Invalid data")
            return ""
        }
        val digest = MessageDigest.getInstance("MD5")
        val md5Bytes = digest.digest(data)
        return md5Bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Hands parent-folder and file-name pairs to the proxy, which does the copy; the result is not
     * checked. A missing source or withMivi being false makes this a no-op.
     */
    private fun copyFile(srcFile: Path, dstFile: Path) {
        if (!withMivi) {
            return
        }
        Log.d(TAG, "copyFile: srcFile: $srcFile dstFile: $dstFile")
        if (!srcFile.toFile().exists()) {
            Log.d(TAG, "copyFile: Invalid file path: $srcFile")
            return
        }
        MiSysProxyV2.copyFileByMemory(
            srcFile.parent.toString(), srcFile.fileName.toString(),
            dstFile.parent.toString(), dstFile.fileName.toString()
        )
    }


    /**
     * Uses only the last three parts of pathStr: /a/g1/w2/res/bg.png is written to
     * watermarks/w2/res/bg.png. An existing destination file is never overwritten.
     */
    fun saveBitmapToPNG(bitmap: Bitmap, pathStr: String) {
        if (!withMivi) {
            return
        }
        val path = FileSystems.getDefault().getPath(pathStr)
        val rootFolder = FileSystems
            .getDefault().getPath("/data/vendor/camera/watermarks")
        createDirIfNeeded(rootFolder)
        val parentFolder = rootFolder.resolve(path.parent.parent.name)
        createDirIfNeeded(parentFolder)
        val groupFolder = parentFolder.resolve(path.parent.name)
        createDirIfNeeded(groupFolder)
        val dstPath = groupFolder.resolve(path.name)
        if (MiSysProxyV2.IsExists(dstPath.parent.toString(), dstPath.name)) {
            // skip write repetitively.
            Log.d(TAG, "File already exists: $dstPath")
            return
        }
        try {
            ByteArrayOutputStream().use {
                // Android ignores the quality argument for lossless PNG, so 98 has no effect on
                // the bytes produced.
                bitmap.compress(Bitmap.CompressFormat.PNG, 98, it)
                val data = it.toByteArray()
                val result = MiSysProxyV2.MiSysWriteBuffer(
                    dstPath.parent.toString(), dstPath.name, data
                )
                if (!result) {
                    Log.e(TAG, "Failed to write watermark to $dstPath")
                } else Log.d(TAG, "Write watermark to $dstPath")
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to get watermark webp data")
        }
    }

    /**
     * Writes content followed by a newline to <folderPath>/userData/resource/custom_text,
     * replacing any earlier content because FileWriter is not opened in append mode; an empty
     * string writes nothing.
     */
    fun saveDefaultCustomTextHistory(watermarkItem: WatermarkItem, content: String) {
        if (TextUtils.isEmpty(content)) return
        val customHistoryFile = File(
            watermarkItem.folderPath.toString() + "/userData/resource",
            "custom_text"
        )
        if (customHistoryFile.parentFile == null) return
        try {
            if (!customHistoryFile.parentFile!!.exists()) {
                customHistoryFile.parentFile!!.mkdirs()
            }
            BufferedWriter(FileWriter(customHistoryFile)).use { it ->
                it.write(content)
                it.newLine() //换行
            }
        } catch (e: IOException) {
            Log.w(TAG, "updateHistory->BufferedWriter error: $e")
        }
    }

    /**
     * Deletes only the regular files directly inside dirPath; subfolders and their contents stay,
     * and failed deletes are ignored.
     */
    fun clearDataFromCurrentDir(dirPath: String) {
        val dir = File(dirPath)
        if (!dir.exists() || !dir.isDirectory) return
        val listFiles = dir.listFiles()
        if (listFiles.isNullOrEmpty()) return
        for (file in listFiles) {
            if (file.isFile) file.delete()
        }
    }

    /**
     * Copies originPath/dataName to targetPath/dataName, overwriting the target; a missing source
     * raises FileNotFoundException, which is logged like any other IOException.
     */
    fun copyUserDataToCurrentDir(originPath: String, targetPath: String, dataName: String) {
        val srcFile = File(originPath, dataName)
        val dstFile = File(targetPath, dataName)
        try {
            if (!dstFile.parentFile!!.exists()) {
                dstFile.parentFile!!.mkdirs()
            }
            FileInputStream(srcFile).use { input ->
                FileOutputStream(dstFile).use { output -> input.copyTo(output) }
            }
        } catch (e: IOException) {
            Log.w(TAG, "copyUserDataToCurrentDir->IOException: $e")
        }
    }

    /**
     * Unlike copyUserDataToCurrentDir, originPath here is the source file itself, and only the
     * destination gets the name dataName.
     */
    fun copyDefaultDataToCurrentDir(originPath: String, targetPath: String, dataName: String) {
        val srcFile = File(originPath)
        val dstFile = File(targetPath, dataName)
        try {
            if (!dstFile.parentFile!!.exists()) {
                dstFile.parentFile!!.mkdirs()
            }
            FileInputStream(srcFile).use { input ->
                FileOutputStream(dstFile).use { output -> input.copyTo(output) }
            }
        } catch (e: IOException) {
            Log.w(TAG, "copyDefaultDataToCurrentDir->IOException: $e")
        }
    }


    /**
     * Splits on ";" and then on the first "=", so "a=1;b=x=y" gives {a=1, b=x=y}. A duplicate key
     * keeps its last value, and a segment without "=" (including an empty input) throws
     * IndexOutOfBoundsException.
     */
    fun parsePathToMap(path: String):  Map<String, String> {
        return path.split(";").associateBy(
            { it.split("=", limit = 2)[0] },
            { it.split("=", limit = 2)[1] }
        )
    }

    /**
     * Empties destDirectory and then extracts the archive into it; any failure, including the
     * escape check, is rethrown as an IOException, and the folder may be left partly filled.
     */
    fun unzipFromBytes(zipBytes: ByteArray, destDirectory: Path) {
        Log.d(TAG, "unzipFromBytes zipSize: ${zipBytes.size} " +
                "zipFormat: ${zipBytes.take(4).map { it.toUByte().toString(16) }} " +
                "destDirectory: $destDirectory")
        try {
            Files.createDirectories(destDirectory)
            // 清空目标目录
            if (Files.exists(destDirectory) && Files.isDirectory(destDirectory)) {
                Files.walk(destDirectory)
                    .sorted(Comparator.reverseOrder())
                    .forEach { if (it != destDirectory) Files.delete(it) }
            }

            // 解压核心逻辑
            ByteArrayInputStream(zipBytes).use { byteStream ->
                ZipInputStream(byteStream).use { zipStream ->
                    var entry: ZipEntry? = zipStream.nextEntry
                    while (entry != null) {
                        // Normalizing first turns an entry such as ../x into a path outside
                        // destDirectory, which the startsWith check then rejects.
                        val entryPath = destDirectory.resolve(entry.name).normalize()

                        // 安全防护：防止 Zip Slip
                        if (!entryPath.startsWith(destDirectory.normalize())) {
                            throw SecurityException("ZIP entry attempts to escape target directory: ${entry.name}")
                        }

                        if (entry.isDirectory) {
                            Files.createDirectories(entryPath)
                        } else {
                            Files.createDirectories(entryPath.parent)
                            // Files.copy reads from zipStream only up to the end of the current
                            // entry; REPLACE_EXISTING lets a repeated entry name overwrite the
                            // earlier one.
                            Files.copy(zipStream, entryPath, StandardCopyOption.REPLACE_EXISTING)
                        }

                        zipStream.closeEntry()
                        entry = zipStream.nextEntry
                    }
                }
            }
        } catch (e: Exception) {
            throw IOException("Failed to unzip content to $destDirectory", e)
        }
    }

    /**
     * Reads entries lazily and stops at the first entry named exactly userConfig.json that yields
     * a non-null id; any exception turns into null through runCatching.
     */
    fun readWatermarkIdFromZip(zipData: ByteArray): String? = runCatching {
        var watermarkId: String? = null
        ZipInputStream(ByteArrayInputStream(zipData)).use { zipInputStream ->
            generateSequence { zipInputStream.nextEntry }
                .firstOrNull { entry ->
                    if (entry.name == "userConfig.json") {
                        watermarkId = parseWatermarkId(zipInputStream.readBytes().toString(Charsets.UTF_8))
                        watermarkId != null
                    } else {
                        false
                    }
                }

        }
        watermarkId
    }.getOrNull()

    /**
     * Walks the JSON tokens until the field name watermark_id appears at any depth, steps onto its
     * value and returns that token's text; {"a":1,"watermark_id":"w7"} gives "w7", and a missing
     * key gives null.
     */
    private fun parseWatermarkId(json: String): String? = JsonFactory().createParser(json)
        .use { parser ->
            generateSequence { parser.nextToken() }
                .firstOrNull { _ ->
                    if (parser.currentName == "watermark_id") {
                        parser.nextToken()
                        true
                    } else {
                        false
                    }
                }?.let { parser.text }
        }

}
