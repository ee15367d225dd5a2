/*
 * Loads watermark groups from a working directory, filters them for the device, and tracks which
 * watermark is current, remembering its id in WmPreference. setAppContext releases initLock and
 * setDataReady releases dataLock, and loading waits for both. The first getWaterMarkGroups call
 * triggers initData, which reads groups through FileUtil, filters them with LimitationUtil against
 * the saved support list, attaches the shared preference, then restores the current item.
 * reInitData clears the preferences, keeping the support list, and loads again. Each time a
 * watermark becomes current, sendDataToMivi is called on it.
 */
package com.xiaomi.cam.watermark

import android.content.Context
import com.xiaomi.util.Log
import java.lang.ref.WeakReference
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

object WmManager {

    /**
     * One-shot latch: once makeInited has run, every later and pending waitInited returns.
     * Completing an already completed CompletableDeferred has no further effect, so repeated
     * makeInited calls change nothing.
     */
    class SafeInited {
        private val mutex = Mutex()
        private val initialized = CompletableDeferred<Unit>()

        fun makeInited() {
            runBlocking {
                mutex.lock()
                try {
                    initialized.complete(Unit)
                } finally {
                    mutex.unlock()
                }
            }
        }

        /**
         * Blocks the calling thread through runBlocking until makeInited has run on any thread;
         * there is no timeout.
         */
        fun waitInited() {
            runBlocking {
                initialized.await()
            }
        }
    }


    private val TAG = "WmManager"
    private val lock = Any()
    /**
     * Held weakly so the singleton does not keep the Context alive; if it has been collected,
     * initData and setUserConfigData return early.
     */
    private var context = WeakReference<Context?>(null)
    private val preference = WmPreference()
    private var skipFilter = false
    private var withMivi = true
    /**
     * Set only after a complete load; reInitData resets it.
     */
    private var inited = false
    private var isFromEdit = false
    // 待加载的水印列表
    private var watermarkGroups: MutableList<WatermarkGroup>? = null

    // 当前水印
    private var currentWatermark: WatermarkItem? = null

    // 需要刷新水印列表、
    private var needUpdate = false

    private var deviceInfo: LimitationUtil.DeviceInfo? = null

    /**
     * Assigned in setAppContext before initLock is released, and initData waits on that lock
     * before reading it.
     */
    lateinit var workingPath :Path

    /**
     * Only initData waits on this latch, so loading cannot start until setDataReady has also been
     * called.
     */
    private val dataLock = SafeInited()

    // 简单的同步类, 等待设置完成
    private val initLock = SafeInited()

    fun setDataReady() {
        dataLock.makeInited()
    }

    /**
     * 设置上下文、设备信息与工作目录
     */
    fun setAppContext(c: Context, dir: Path, deviceInfo: LimitationUtil.DeviceInfo?, withMivi : Boolean, skipFilter : Boolean, isFromEdit: Boolean) {
        Log.d(TAG, "setAppContext: deviceInfo: $deviceInfo withMivi: $withMivi")
        FileUtil.setWithMivi(withMivi)
        this.skipFilter = skipFilter
        this.isFromEdit = isFromEdit
        context = WeakReference(c)
        context.get()?.let {
            preference.init(c)
        }
        this.deviceInfo = deviceInfo
        this.withMivi = withMivi
        this.workingPath = dir
        // Released last, after every field above has been assigned.
        initLock.makeInited()
    }

    /**
     * 初始化水印数据
     */
    @Synchronized
    private fun initData() {
        // initData holds the object's monitor while waiting here, so other synchronized calls such
        // as getWaterMarkGroups and reInitData block until both latches open.
        initLock.waitInited()
        dataLock.waitInited()
        val start = System.currentTimeMillis()

        if (inited) {
            return
        }
        // Returns without setting inited, so the next getWaterMarkGroups call retries the load.
        val cp = context.get() ?: run {
            Log.d(TAG, "initData: context is null")
            return
        }

        if (watermarkGroups.isNullOrEmpty().not()) {
            Log.d(TAG, "initData: mWatermarkGroups is not null")
            return
        }
        Log.d(TAG, "initData: E")

        watermarkGroups = FileUtil.initWatermarks(workingPath.toFile(), null, withMivi)

        // Passing true deletes the folders of filtered-out items from disk, not only from the
        // list.
        filterData(true)
        // The preference must be attached and item configs updated before the current item is
        // chosen.
        setPreferenceToCameraItem(cp)
        initCurrentByPreference()
        inited = true
        needUpdate = false
        Log.d(TAG, "initCost total: ${System.currentTimeMillis() - start}")
        Log.d(TAG, "initData: X")
    }

    /**
     * Reading the item goes through getWaterMarkGroups, so this may trigger the first load. The id
     * read from the zip is returned even when no item matches it; null means no context or no id.
     */
    fun setUserConfigData(zipBytes : ByteArray) : String? {
        initLock.waitInited()
        val cp = context.get() ?: run{
            Log.d(TAG, "setUserConfigData: context is null")
            return null
        }

        val wmId = FileUtil.readWatermarkIdFromZip(zipBytes)
        Log.d(TAG, "setUserConfigData: zipBytes size = ${zipBytes.size} watermarkId = $wmId")
        wmId?.let {
            getWatermarkItem(it)?.loadUserConfig(cp, zipBytes)
        }
        return wmId
    }

    @Synchronized
    fun reInitData() {
        initLock.waitInited()
        // The stored current id is cleared, so initCurrentByPreference falls back to the first
        // item.
        preference.clear()
        inited = false
        watermarkGroups = null
        currentWatermark = null
        initData()
    }

    /**
     * LimitationUtil fills removeList from the device info, the groups and the support list.
     * Groups left with no items are then dropped from the list.
     */
    private fun filterData(delete: Boolean) {
        if (skipFilter) {
            return
        }
        val removeList = ArrayList<WatermarkItem>()
        Log.d(TAG, "filterData: E ${getCurrentWatermarkList()}")
        LimitationUtil.filterData(deviceInfo, watermarkGroups, getCurrentWatermarkList(), removeList)
        if (delete) {
            removeList.forEach {
                Log.d(TAG, "filterData: delete ${it.folderPath}")
                it.folderPath.toFile().deleteRecursively()
            }
        }

        removeList.clear()
        watermarkGroups?.removeAll {
            val isEmpty = it.container.isEmpty()
            if (isEmpty) {
                try {
                    val hasDir = it.dirPath.toFile().listFiles()?.any { file ->
                        file.isDirectory
                    }
                    // hasDir is null when listFiles returns null, so nothing is deleted. A folder
                    // holding only files is deleted, while one with a subfolder stays on disk but
                    // its group is still dropped.
                    if(hasDir == false) {
                        Log.d(TAG, "filterData: delete ${it.dirPath}")
                        it.dirPath.toFile().deleteRecursively()
                    }
                } catch (e: Exception) {
                    // The group is still removed from the list after a failed delete.
                    Log.e(TAG, "filterData:delete ${it.dirPath} ${e.message}")
                }
            }
            isEmpty
        }
    }

    /**
     * Called inside initData after watermarkGroups is set, so getWaterMarkGroups returns it
     * without loading again.
     */
    private fun setPreferenceToCameraItem(context: Context) {
        getWaterMarkGroups()?.forEach {
            it.preference = preference
            it.container.forEach {item ->
                item.updateConfigByPreference(context, isFromEdit)
            }
        }
    }

    /**
     * An empty stored id selects the first item of the first group and saves its id. A stored id
     * with no match also falls back to the first item, and current stays null when there are no
     * items.
     */
    private fun initCurrentByPreference() {
        val wmId = preference.getCurrentWatermarkId()
        Log.d(TAG, "initCurrentByPreference: wmId: $wmId")
        getWaterMarkGroups()?.let {
            if(wmId.isEmpty()) {
                currentWatermark = it.firstOrNull()?.container?.firstOrNull()
                currentWatermark?.sendDataToMivi()
                currentWatermark?.let { watermarkItem -> preference.saveCurrentWatermarkId(watermarkItem.id()) }
            } else { // 找到当前水印
                it.forEach {
                    it.container.forEach {
                        if (it.id() == wmId) {
                            currentWatermark = it
                            it.sendDataToMivi()
                            // Leaves initCurrentByPreference itself, so the fallback and save
                            // below are skipped; the id is already stored.
                            return
                        }
                    }
                }
                currentWatermark = null
            }
            if (currentWatermark == null) {
                currentWatermark = it.firstOrNull()?.container?.firstOrNull()
                currentWatermark?.sendDataToMivi()

                currentWatermark?.let { watermarkItem -> preference.saveCurrentWatermarkId(watermarkItem.id()) }
            }
        }
    }

    /**
     * Returns the live mutable list, not a copy; null if loading returned early.
     */
    @Synchronized
    fun getWaterMarkGroups(): MutableList<WatermarkGroup>? {
        Log.d(TAG, "getWaterMarkGroups: ")
        if (watermarkGroups == null) {
            initData()
        }
        return watermarkGroups
    }

    /**
     * Linear search; the first item with a matching id wins.
     */
    fun getWatermarkItem(id: String): WatermarkItem? {
        Log.d(TAG, "getWatermarkItem: $id")
        getWaterMarkGroups()?.forEach {
            it.container.forEach {watermarkItem ->
                if (watermarkItem.id() == id) {
                   return watermarkItem
                }
            }
        }
        return null
    }

    /**
     * Guarded by the separate lock object; getWaterMarkGroups inside also takes the object's
     * monitor. An unknown id leaves the current item unchanged.
     */
    fun updateCurrent(id: String) {
        synchronized(lock) {
            getWaterMarkGroups()?.forEach {
                it.container.forEach {watermarkItem ->
                    if (watermarkItem.id() == id) {
                        currentWatermark = watermarkItem
                        currentWatermark?.sendDataToMivi()
                        watermarkItem.let { item -> preference.saveCurrentWatermarkId(item.id()) }
                        Log.d(TAG, "updateCurrent: $id")
                        return
                    }
                }
            }
        }
    }

    fun saveCurrentWatermarkList(watermarkList: List<String?>) {
        initLock.waitInited()
        // An empty list leaves the previously saved list in place.
        if (watermarkList.isEmpty()) {
            return
        }
        // Stored comma-joined; null entries become the text "null".
        preference.setSupportList(watermarkList.joinToString(","))
        Log.d(TAG, "saveCurrentWatermarkList: $watermarkList")
    }

    fun getCurrentWatermarkList(): List<String> {
        initLock.waitInited()
        val supportList = preference.getSupportList()
        if (supportList.isNullOrEmpty()) {
            return emptyList()
        }
        // For example "a,b" yields [a, b].
        return supportList.split(",")
    }
}
