/*
 * Loads a watermark template from a JSON file into metadata, a map of named layouts and shared
 * resources. It then lets callers push capture data (time, EXIF, location, model, texts, icons,
 * backgrounds) into the views those layouts hold. Most setters walk every layout in the map, not
 * just the selected one. They gather views by id or by type through each layout's view queries,
 * then write to each match or, when a match is a container layout, to its children of the needed
 * type. init must run first; until it does every view query finds nothing and getLayoutConfig
 * fails. The selected layout key decides what getLayoutConfig returns and which layout
 * saveMiviLayout writes, next to a per-watermark counter that names the saved files.
 */
package com.xiaomi.json

import android.content.Context
import com.xiaomi.base.CarModelInfo
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.cam.watermark.WmUserConfig
import com.xiaomi.json.parser.data.wmimp.WatermarkMeta
import com.xiaomi.json.parser.data.wmimp.WmLayoutConfig
import com.xiaomi.json.parser.data.wmimp.WmRes
import com.xiaomi.json.parser.data.wmimp.res.WmBackground
import com.xiaomi.json.parser.data.wmimp.view.WmBaseView
import com.xiaomi.json.parser.data.wmimp.view.WmCustomTextView
import com.xiaomi.json.parser.data.wmimp.view.WmExifView
import com.xiaomi.json.parser.data.wmimp.view.WmFilterTextView
import com.xiaomi.json.parser.data.wmimp.view.WmGreetingTextView
import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wmimp.view.WmMixTextView
import com.xiaomi.json.parser.data.wmimp.view.WmModelView
import com.xiaomi.json.parser.data.wmimp.view.WmSimpleTextView
import com.xiaomi.json.parser.data.wmimp.view.WmTextView
import com.xiaomi.json.parser.data.wmimp.view.WmTimeView
import com.xiaomi.json.parser.data.wminterface.IWmView
import com.xiaomi.json.parser.utils.JsonLoader
import com.xiaomi.util.Log
import com.xiaomi.util.MarketName
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.name
import org.json.JSONArray
import org.json.JSONObject

class WatermarkConfig {
    companion object {
        private const val TAG = "WaterMarkConfig"
        /**
         * Default selected layout key; init replaces it with the first key found in the
         * layout_group array.
         */
        private const val KEY_LAYOUT = "layout"
        private const val KEY_VERSION = "version"
        private const val KEY_METADATA = "metadata"
        private const val KEY_LAYOUT_GROUP = "layout_group"
        private const val KEY_WM_RES = "wmRes"
        /**
         * Format for saved file names; the %d is filled from getMiviJsonNum, so names run from
         * mivi_1.json to mivi_100.json.
         */
        private const val MIVI_JSON_NAME = "mivi_%d.json"
        /**
         * Fallback returned by the location-type getters when no location view yields a type.
         */
        private const val LOCATION_TYPE_LATLNG = "location_latlng"
    }

    /**
     * Read from the config's version field by init and written back unchanged by saveMiviLayout;
     * stays 1.0 if the file could not be loaded.
     */
    var version: Double = 1.0
        private set

    /**
     * Filled in place by init's parseConfig calls; both objects are vals, so references held
     * elsewhere keep pointing at the same instances.
     */
    val wmRes = WmRes()
    val watermarkMeta = WatermarkMeta()

    /**
     * Layouts keyed by the single key of each layout_group entry; an entry with a repeated key
     * replaces the earlier one, and the view queries below search every value, not only the
     * selected layout.
     */
    private val wmLayoutGroup = mutableMapOf<String, WmLayoutConfig>()

    /**
     * Root object of the last load; null when JsonLoader returned nothing.
     */
    private var configJson: JSONObject? = null
    /**
     * Only its name is used, handed to location, custom, greeting and mix text views together with
     * the font map and current background.
     */
    private var folderPath: Path? = null

    /**
     * Key of the selected layout; only init and setKeyLayout change it.
     */
    private var mKeyLayout: String = KEY_LAYOUT

    /**
     * Taken from the first element of the market name pair and lowercased with the root locale, so
     * the result does not depend on the device language; setModelData replaces it.
     */
    var deviceLogo: String = MarketName.getMarketName().first.lowercase(Locale.ROOT)
        private set
    var deviceName: String = MarketName.getMarketName().second.lowercase(Locale.ROOT)
        private set

    val miviConfigName: String = MIVI_JSON_NAME
    /**
     * Counters keyed by watermarkMeta.wmId, so each watermark template keeps its own file
     * numbering.
     */
    private val miviJsonNameCache = mutableMapOf<String, AtomicInteger>()
    private val miviJsonMaxNum = 100

    // Replaces the "@type_leica_lens" placeholder in the default image paths
    var mLeicaLensStr: String = ""
        set(value) {
            // A blank value clears the token; otherwise e.g. "X1" becomes "leica_lens_x1".
            field = when {
                value.isBlank() -> ""
                else -> "leica_lens_${value.lowercase()}"
            }
            // Each rewrite starts from the view's default path, not its current one, so setting
            // the property again swaps the token instead of stacking it; a blank value simply
            // removes the placeholder. Before init there are no target views and only the field
            // changes.
            getLeicaLensTargetViews().forEach { view: IWmView ->
                if (view is WmImageView) {
                    view.imagePath = view.getImagePathDefault().replace("@type_leica_lens", mLeicaLensStr)
                }
            }
        }

    // Replaces the "@type_leica_looks" placeholder in the default image paths
    var mLeicaLooksStr: String = ""
        set(value) {
            // Same rule as the lens token: blank clears it, otherwise the lowercased value is
            // prefixed with "leica_looks_".
            field = when {
                value.isBlank() -> ""
                else -> "leica_looks_${value.lowercase()}"
            }
            // Unlike the lens setter, targets are found directly by id type_leica_looks anywhere
            // in the layouts, not as children of a container.
            getLeicaLooksTargetViews().forEach { view: IWmView ->
                if (view is WmImageView) {
                    view.imagePath = view.getImagePathDefault().replace("@type_leica_looks", mLeicaLooksStr)
                }
            }
        }

    /**
     * Fills metadata, layouts and resources from the file at jsonPath and remembers folderPath for
     * later text and location updates. The keys version, metadata, layout_group and wmRes are read
     * with org.json getters, which throw JSONException when a key is missing or has the wrong
     * type, so a partly valid file can stop parsing midway and leave the object half filled.
     */
    fun init(jsonPath: String, wmTranslator: WmTranslator, folderPath: Path) {
        Log.d(TAG, "init: ${jsonPath}")
        this.folderPath = folderPath
        configJson = JsonLoader().loadJsonFromFile(jsonPath)

        if (configJson != null) {
            version = configJson!!.getDouble(KEY_VERSION)

            val jsonMetadata = configJson!!.getJSONObject(KEY_METADATA)
            watermarkMeta.parseConfig(jsonMetadata)

            val jsonLayoutGroup = configJson!!.getJSONArray(KEY_LAYOUT_GROUP)
            // The first entry's first key becomes the selected layout; an empty layout_group array
            // makes getJSONObject(0) throw before any layout is parsed.
            mKeyLayout = jsonLayoutGroup.getJSONObject(0).keys().next()

            for (index in 0 until jsonLayoutGroup.length()) {
                val layoutConfig = WmLayoutConfig()
                val layoutJson = jsonLayoutGroup.getJSONObject(index)
                // Each entry's first key is taken as the layout name. Example:
                // [{"landscape":{...}},{"portrait":{...}}] yields map keys landscape and portrait,
                // with landscape selected.
                val layoutName = layoutJson.keys().next()
                layoutConfig.parseConfig(layoutJson, layoutName, wmTranslator)
                this.wmLayoutGroup[layoutName] = layoutConfig
            }

            // Resources are parsed after the layouts; the same translator is passed to both.
            val jsonWmRes = configJson!!.getJSONObject(KEY_WM_RES)
            wmRes.parseConfig(jsonWmRes, wmTranslator)
        } else {
            // Nothing is parsed on this path, so the map stays empty and the default key "layout"
            // does not resolve in getLayoutConfig.
            Log.e(TAG, "configJson is null")
        }
    }

    /**
     * Accepts only keys that init put in the map; for any other key it returns false and keeps the
     * current selection.
     */
    fun setKeyLayout(keyLayout: String): Boolean {
        if (this.wmLayoutGroup.containsKey(keyLayout)) {
            mKeyLayout = keyLayout
            return true
        }
        return false
    }

    fun getKeyLayout(): String {
        return mKeyLayout
    }

    private fun getTimeTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        // getValidViews appends into the shared list, so matches from all layouts are returned
        // together, in map order.
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_time" }) }
        return wmViews
    }

    /**
     * True when at least one type_time view in any layout is enabled; false when there are none.
     */
    val isTimeEnable: Boolean
        get() {
            val wmViews = getTimeTargetViews()
            if (wmViews.isEmpty()) {
                return false
            }
            wmViews.forEach { view: IWmView ->
                if (view.isEnable()) {
                    return true
                }
            }
            return false
        }

    /**
     * Only views marked optional are switched; required ones keep their state.
     */
    fun enableOptionalTime(enable: Boolean) {
        getTimeTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Collects the container layouts whose own id is leica_lens_container; their children are
     * reached through getLeicaLensTargetViews.
     */
    private fun getLeicaLensContainerTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == "leica_lens_container" }
            )
        }
        return wmViews
    }

    /**
     * Looks only at the direct children of each matched container that is a WmLayout and takes the
     * first child with id type_leica_lens, so each container contributes at most one view.
     */
    private fun getLeicaLensTargetViews(): List<IWmView> {
        val targetViews = getLeicaLensContainerTargetViews()
        val needTargetViews: MutableList<IWmView> = mutableListOf()
        targetViews.forEach {
            if (it is WmLayout) {
                val iWmView = it.childViews.firstOrNull { item ->
                    item.id == "type_leica_lens"
                }
                if (iWmView != null) {
                    needTargetViews.add(iWmView)
                }
            }
        }
        return needTargetViews
    }

    /**
     * Lens views are switched before their containers; in both passes only optional views change.
     */
    fun enableOptionalLeicaLens(enable: Boolean) {
        getLeicaLensTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
        getLeicaLensContainerTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Containers are switched by enableOptionalLeicaLooks after the looks views themselves.
     */
    private fun getLeicaLooksContainerTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == "leica_looks_container" }
            )
        }
        return wmViews
    }

    private fun getLeicaLooksTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == "type_leica_looks" }
            )
        }
        return wmViews
    }

    fun enableOptionalLeicaLooks(enable: Boolean) {
        getLeicaLooksTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
        getLeicaLooksContainerTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * A match that is a layout passes the time to every WmTimeView found under it; a match that is
     * itself a WmTimeView gets it directly; any other type is skipped.
     */
    fun setTimeData(timeMs: Long, isParseId: Boolean) {
        getTimeTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmTimeView })
                    viewList.forEach { item: IWmView ->
                        (item as? WmTimeView)?.setTimeData(timeMs, isParseId)
                    }
                }

                is WmTimeView -> {
                    view.setTimeData(timeMs, isParseId)
                }
            }
        }
    }

    fun getBackground(): WmBackground.Background? {
        if (wmRes.wmBackground.datas.isEmpty()) {
            return null
        }
        val backgroundViews = getBackgroundViews()
        if (backgroundViews.isEmpty()) {
            return null
        }
        // The cast holds because getBackgroundViews only collects WmLayout instances.
        val bgRef = (backgroundViews.first() as WmLayout).backgroundRef
        val name = bgRef.split("=")[1]
        wmRes.wmBackground.datas.forEach { item ->
            if (item.name == name) {
                return item
            }
        }
        return null
    }

    /**
     * Targets mix text views whose id is "mix_text_" plus the given id, e.g. "time" matches
     * mix_text_time; a null id updates nothing.
     */
    fun setMixTimeData(timeTextViewId: String?, timeMs: Long, isParseId: Boolean) {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            if (timeTextViewId != null) {
                val id = "mix_text_${timeTextViewId}"
                if (view.id == id) {
                    (view as WmMixTextView).setTimeData(timeMs, isParseId)
                }
            }
        }
    }

    /**
     * Selected by type rather than by id, and through getViews instead of getValidViews.
     */
    private fun getFilterNameTextTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getViews(wmViews, { it is WmFilterTextView }) }
        return wmViews
    }

    /**
     * Every WmFilterTextView in every layout gets the same name; the cast relies on the type
     * filter above.
     */
    fun setFilterName(filterName: String) {
        getFilterNameTextTargetViews().forEach { view: IWmView ->
            (view as WmFilterTextView).setFilterName(filterName)
        }
    }

    private fun getImageViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getViews(wmViews, { it is WmImageView })
        }
        return wmViews
    }

    /**
     * Applies to every image view in every layout, whatever its id; the cast holds because
     * getImageViews filters by type.
     */
    fun setCvLens(cvLens: String) {
        getImageViews().forEach { view: IWmView ->
            (view as WmImageView).setCvLens(cvLens)
        }
    }

    /**
     * Passes the value to all image views, a wider set than the type_leica_lens children that the
     * mLeicaLensStr setter rewrites.
     */
    fun setLeicaLens(leicaLens: String) {
        getImageViews().forEach { view: IWmView ->
            (view as WmImageView).setLeicaLens(leicaLens)
        }
    }

    fun setLeicaLooks(leicaLooks: String) {
        getImageViews().forEach { view: IWmView ->
            (view as WmImageView).setLeicaLooks(leicaLooks)
        }
    }

    private fun getExifTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_exif" }) }
        return wmViews
    }

    /**
     * True when any type_exif view is enabled; false when there are none.
     */
    val isExifEnable: Boolean
        get() {
            val wmViews = getExifTargetViews()
            if (wmViews.isEmpty()) {
                return false
            }
            wmViews.forEach { view: IWmView ->
                if (view.isEnable()) {
                    return true
                }
            }
            return false
        }

    fun enableOptionalExif(enable: Boolean) {
        getExifTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Same container-or-direct dispatch as setTimeData, here for WmExifView.
     */
    fun setExifData(iso: Int, shutter: Float, speed: String, ev: Int) {
        getExifTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmExifView })
                    viewList.forEach { item ->
                        (item as? WmExifView)?.setExifData(iso, shutter, speed, ev)
                    }
                }

                is WmExifView -> {
                    view.setExifData(iso, shutter, speed, ev)
                }
            }
        }
    }

    /**
     * Only mix text views with id "mix_text_" plus exifTextViewId are updated; a null id updates
     * nothing.
     */
    fun setMixExifData(
        exifTextViewId: String?,
        iso: Int,
        shutter: Float,
        speed: String,
        ev: Int
    ) {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            if (exifTextViewId != null) {
                val id = "mix_text_${exifTextViewId}"
                if (view.id == id) {
                    (view as WmMixTextView).setExifData(iso, shutter, speed, ev)
                }
            }
        }
    }

    /**
     * Collects every WmMixTextView from all layouts; the casts in the mix setters rely on this
     * type filter.
     */
    private fun getMixTextViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getViews(wmViews, { it is WmMixTextView }) }
        return wmViews
    }

    /**
     * Matches any view type with the given id, so a container layout can be returned as well as a
     * mix text view.
     */
    private fun getMixTextViewsById(viewId: String): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getViews(
                wmViews,
                { it.id == viewId }
            )
        }
        return wmViews
    }

    fun haveMixText(): Boolean {
        return getMixTextViews().isNotEmpty()
    }

    /**
     * A matched container switches all WmMixTextView descendants; any other match is switched
     * itself. The optional flag is not consulted here, unlike the other enableOptional methods.
     */
    fun enableOptionalMixText(mixId: String, enable: Boolean) {
        getMixTextViewsById("mix_text_$mixId").forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val result = mutableListOf<IWmView>()
                    view.getViews(result, { it is WmMixTextView })
                    result.forEach { item ->
                        item.enable(enable)
                    }
                }

                else -> {
                    view.enable(enable)
                }
            }
        }
    }

    /**
     * Every mix text view with id "mix_text_" plus mixId gets the type; with no match nothing
     * changes.
     */
    fun setMixTextType(mixId: String, type: String) {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            val id = "mix_text_${mixId}"
            if (view.id == id) {
                (view as WmMixTextView).textViewType = type
            }
        }
    }

    /**
     * Returns the type of the first matching mix text view in map order, or null when none has
     * that id.
     */
    fun getConfigMixTextType(mixId: String): String? {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            val id = "mix_text_${mixId}"
            if (view.id == id) {
                return (view as WmMixTextView).textViewType
            }
        }
        return null
    }

    private fun getLocTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_location" }) }
        return wmViews
    }

    fun enableOptionalLoc(enable: Boolean) {
        getLocTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Same container-or-direct dispatch as setTimeData, here for WmLocationView.
     */
    fun setLocationType(type: String) {
        getLocTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmLocationView })
                    viewList.forEach { item ->
                        (item as? WmLocationView)?.setLocationType(type)
                    }
                }

                is WmLocationView -> {
                    view.setLocationType(type)
                }
            }
        }
    }

    /**
     * Only the mix view with id "mix_text_" plus the given id changes; a null id updates nothing.
     */
    fun setMixLocationType(timeTextViewId: String?, type: String) {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            if (timeTextViewId != null) {
                val id = "mix_text_${timeTextViewId}"
                if (view.id == id) {
                    (view as WmMixTextView).setLocationType(type)
                }
            }
        }
    }

    /**
     * Takes the first non-null type among the type_location targets, looking inside containers,
     * and falls back to LOCATION_TYPE_LATLNG when none yields one or no target exists.
     */
    fun getConfigLocationType(): String {
        val targetViews = getLocTargetViews()
        return targetViews.firstNotNullOfOrNull { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmLocationView })
                    viewList.firstNotNullOfOrNull { item ->
                        (item as? WmLocationView)?.getLocationType()
                    }
                }

                else -> {
                    (view as? WmLocationView)?.getLocationType()
                }
            }
        } ?: LOCATION_TYPE_LATLNG
    }

    /**
     * Same search and fallback as getConfigLocationType, reading companionLocationType instead.
     */
    fun getCompanionLocationType(): String {
        val targetViews = getLocTargetViews()
        return targetViews.firstNotNullOfOrNull { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmLocationView })
                    viewList.firstNotNullOfOrNull { item ->
                        (item as? WmLocationView)?.companionLocationType
                    }
                }

                else -> {
                    (view as? WmLocationView)?.companionLocationType
                }
            }
        } ?: LOCATION_TYPE_LATLNG
    }

    /**
     * Each location view also receives the font map, the background from getBackground and the
     * folder name; getBackground is evaluated again for every view.
     */
    fun setLocationData(context: Context, locationLatlng: String, locationAddress: String) {
        getLocTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmLocationView })
                    viewList.forEach { item ->
                        (item as? WmLocationView)?.setLocationData(
                            locationLatlng,
                            locationAddress,
                            context,
                            wmRes.wmFontsGroup.fontsMap,
                            getBackground(),
                            folderPath?.name
                        )
                    }
                }

                is WmLocationView -> {
                    view.setLocationData(
                        locationLatlng,
                        locationAddress,
                        context,
                        wmRes.wmFontsGroup.fontsMap,
                        getBackground(),
                        folderPath?.name
                    )
                }
            }
        }
    }

    /**
     * Only the mix view with id "mix_text_" plus timeTextViewId gets the data; a null id updates
     * nothing.
     */
    fun setMixLocationData(
        context: Context,
        timeTextViewId: String?,
        locationLatlng: String,
        locationAddress: String
    ) {
        val viewList = getMixTextViews()
        viewList.forEach { view ->
            if (timeTextViewId != null) {
                val id = "mix_text_${timeTextViewId}"
                if (view.id == id) {
                    (view as WmMixTextView).setLocationData(
                        locationLatlng,
                        locationAddress,
                        context,
                        wmRes.wmFontsGroup.fontsMap,
                        getBackground(),
                        folderPath?.name
                    )
                }
            }
        }
    }

    /**
     * After the type_location targets, the address also goes to every mix text view whatever its
     * id, unlike setMixLocationData, which needs a matching id.
     */
    fun setLocationAddress(context: Context, locationAddress: String) {
        getLocTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmLocationView })
                    viewList.forEach { item ->
                        (item as? WmLocationView)?.setLocationAddress(
                            locationAddress,
                            context,
                            wmRes.wmFontsGroup.fontsMap,
                            getBackground(),
                            folderPath?.name
                        )
                    }
                }

                is WmLocationView -> {
                    view.setLocationAddress(
                        locationAddress,
                        context,
                        wmRes.wmFontsGroup.fontsMap,
                        getBackground(),
                        folderPath?.name
                    )
                }
            }
        }

        getMixTextViews().forEach { view ->
            (view as WmMixTextView).setLocationAddress(
                locationAddress,
                context,
                wmRes.wmFontsGroup.fontsMap,
                getBackground(),
                folderPath?.name
            )
        }
    }

    private fun getModelTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_model" }) }
        return wmViews
    }

    /**
     * The stored properties keep lowercased copies, but the parameters shadow them inside this
     * method, so the views receive the arguments as passed.
     */
    fun setModelData(deviceLogo: String, deviceName: String) {
        this.deviceLogo = deviceLogo.lowercase(Locale.ROOT)
        this.deviceName = deviceName.lowercase(Locale.ROOT)
        getModelTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmModelView })
                    viewList.forEach { item ->
                        (item as WmModelView).setModelData(deviceLogo, deviceName)
                    }
                }

                is WmModelView -> {
                    view.setModelData(deviceLogo, deviceName)
                }
            }
        }
    }

    fun enableOptionalModel(enable: Boolean) {
        getModelTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * True when any type_model view is enabled; false when there are none.
     */
    fun isModelEnable(): Boolean {
        val wmViews = getModelTargetViews()
        if (wmViews.isEmpty()) {
            return false
        }
        wmViews.forEach { view: IWmView ->
            if (view.isEnable()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the selected layout; the !! throws when the key is missing from the map, e.g. before
     * init or after a failed load.
     */
    fun getLayoutConfig(): WmLayoutConfig {
        Log.d(TAG, "getLayoutConfig: ${mKeyLayout}")
        return wmLayoutGroup[mKeyLayout]!!
    }

    // Cycles the saved file number per watermark id between 1 and miviJsonMaxNum
    fun addMiviJsonNum() {
        // A missing entry starts at 0 so the first call yields 1.
        var num = miviJsonNameCache[watermarkMeta.wmId]
        if (num == null) {
            num = AtomicInteger(0)
        }
        // Wraps after the maximum: 100 becomes 101 here and is reset to 1, giving the cycle 1, 2,
        // …, 100, 1.
        if (num.incrementAndGet() > miviJsonMaxNum) {
            num.set(1)
        }
        // Needed only for a newly created counter; an existing one was already changed in place.
        miviJsonNameCache[watermarkMeta.wmId] = num
    }

    /**
     * Reads without advancing; an id that has never been counted reports 1.
     */
    fun getMiviJsonNum(): Int {
        return (miviJsonNameCache[watermarkMeta.wmId] ?: AtomicInteger(1)).get()
    }

    fun getCurMiviJsonName(): String {
        // Formats with a fixed locale so the number is rendered the same whatever the device
        // locale, e.g. counter 7 gives mivi_7.json.
        return miviConfigName.format(Locale.SIMPLIFIED_CHINESE, getMiviJsonNum())
    }

    /**
     * Advances the counter first, so each save uses the next name and returns it; after 100 saves
     * for one watermark id the names repeat. The document holds the version, the metadata, only
     * the selected layout (written with the given res and userConfig) and this object's own
     * resources, indented by 2. The folderPath argument is used only for this file, not the stored
     * one.
     */
    fun saveMiviLayout(folderPath: Path, res: WmRes, userConfig: WmUserConfig): String {
        addMiviJsonNum()
        val curJsonName = getCurMiviJsonName()
        val fileName = folderPath.resolve(curJsonName)

        val obj = JSONObject()
        obj.put(KEY_VERSION, version)
        watermarkMeta.saveMiviLayout(obj)
        val jsLayoutGroup = JSONArray()
        // When the selected key has no layout, layout_group is written as an empty array.
        wmLayoutGroup[mKeyLayout]?.saveMiviLayout(jsLayoutGroup, res, userConfig)
        obj.put(KEY_LAYOUT_GROUP, jsLayoutGroup)
        this.wmRes.saveMiviLayout(obj)
        val jsonString = obj.toString(2)
        Log.d(TAG, "saveLayout: $fileName")
        JsonLoader().writeStringToFile(fileName.toString(), jsonString)
        return curJsonName
    }

    private fun getScaledViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        // Both types expose scale, which setViewScaled sets per type.
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getViews(wmViews, { it is WmImageView || it is WmTextView }) }
        return wmViews
    }

    private fun getCustomTextTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_custom_text" }) }
        return wmViews
    }

    private fun getGreetingTextTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getValidViews(wmViews, { it.id == "type_greeting_text" }) }
        return wmViews
    }

    /**
     * Only optional layouts that already carry a background are candidates for setBackground.
     */
    private fun getOptionalBackgroundViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getViews(
                wmViews,
                { it is WmLayout && it.isOptional() && it.backgroundRef.isNotEmpty() }
            )
        }
        return wmViews
    }

    /**
     * getBackground reads only the first entry of this list.
     */
    private fun getBackgroundViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getViews(wmViews, { it is WmLayout && it.backgroundRef.isNotEmpty() }) }
        return wmViews
    }

    fun setViewScaled(scale: Float) {
        getScaledViews().forEach { view: IWmView ->
            when (view) {
                is WmImageView -> view.scale = scale
                is WmTextView -> view.scale = scale
            }
        }
    }

    private fun getAlphaViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig -> layout.getViews(wmViews, { it is WmBaseView || it is WmLayout }) }
        return wmViews
    }

    /**
     * Sets the same alphaRatio on every base view and layout across all layouts.
     */
    fun setTransparency(alpha: Float) {
        getAlphaViews().forEach { view: IWmView ->
            when (view) {
                is WmBaseView -> view.alphaRatio = alpha
                is WmLayout -> view.alphaRatio = alpha
            }
        }
    }

    /**
     * Returns true when there is no type_custom_text target. Otherwise each WmCustomTextView,
     * matched directly or found under a matched container, gets the text, and the first false
     * result stops the walk and is returned, leaving later views unchanged.
     */
    fun setCustomText(context: Context, text: String) : Boolean {
        var result = true
        val viewList = getCustomTextTargetViews()
        if (viewList.isEmpty()) {
            return true
        }
        viewList.forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val textViews: MutableList<IWmView> = mutableListOf()
                    view.getViews(textViews, { it is WmCustomTextView })
                    if (textViews.isNotEmpty()) {
                        textViews.forEach { item ->
                            result = (item as WmCustomTextView).setCustomText(
                                context,
                                text,
                                wmRes.wmFontsGroup.fontsMap,
                                getBackground(),
                                folderPath?.name
                            )
                            if (!result) {
                                return false
                            }
                        }
                    }
                }

                is WmCustomTextView -> {
                    result = view.setCustomText(
                        context,
                        text,
                        wmRes.wmFontsGroup.fontsMap,
                        getBackground(),
                        folderPath?.name
                    )
                    if (!result) {
                        return false
                    }
                }
            }
        }
        return result
    }

    /**
     * Same flow and return rules as setCustomText, for type_greeting_text targets and
     * WmGreetingTextView, which is also filled through setCustomText.
     */
    fun setGreetingText(context: Context, text: String) : Boolean {
        var result = true
        val viewList = getGreetingTextTargetViews()
        if (viewList.isEmpty()) {
            return true
        }
        viewList.forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val textViews: MutableList<IWmView> = mutableListOf()
                    view.getViews(textViews, { it is WmGreetingTextView })
                    if (textViews.isNotEmpty()) {
                        textViews.forEach { item ->
                            result = (item as WmGreetingTextView).setCustomText(
                                context,
                                text,
                                wmRes.wmFontsGroup.fontsMap,
                                getBackground(),
                                folderPath?.name
                            )
                            if (!result) {
                                return false
                            }
                        }
                    }
                }

                is WmGreetingTextView -> {
                    result = view.setCustomText(
                        context,
                        text,
                        wmRes.wmFontsGroup.fontsMap,
                        getBackground(),
                        folderPath?.name
                    )
                    if (!result) {
                        return false
                    }
                }
            }
        }
        return result
    }

    /**
     * First non-null configured text among type_custom_text targets, looking inside containers; an
     * empty string when none exists.
     */
    fun getConfigCustomText(): String {
        val targetViews = getCustomTextTargetViews()
        return targetViews.firstNotNullOfOrNull { view: IWmView ->
            when (view) {
                is WmCustomTextView -> {
                    view.getConfigCustomText()
                }

                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmCustomTextView })
                    viewList.firstNotNullOfOrNull { item ->
                        (item as? WmCustomTextView)?.getConfigCustomText()
                    }
                }

                else -> {
                    null
                }
            }
        } ?: ""
    }

    /**
     * Same search as getConfigCustomText, reading configCustomText from greeting views.
     */
    fun getConfigGreetingText(): String {
        val targetViews = getGreetingTextTargetViews()
        return targetViews.firstNotNullOfOrNull { view: IWmView ->
            when (view) {
                is WmGreetingTextView -> {
                    view.configCustomText
                }

                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmGreetingTextView })
                    viewList.firstNotNullOfOrNull { item ->
                        (item as? WmGreetingTextView)?.configCustomText
                    }
                }

                else -> {
                    null
                }
            }
        } ?: ""
    }

    /**
     * Returns false when no mix text view has id "mix_text_" plus mixId; otherwise applies the
     * text to each match in turn and returns false at the first failure, true when all succeed.
     */
    fun setMixCustomText(context: Context, mixId: String, text: String) : Boolean {
        val viewTag = "mix_text_$mixId"
        val viewList = getMixTextViews()
        val mixTextViews = mutableListOf<IWmView>()
        viewList.forEach { view ->
            if (view.id == viewTag) {
                mixTextViews.add(view)
            }
        }

        if (mixTextViews.isEmpty()) {
            return false
        }
        if (mixTextViews.isEmpty()) {
            return true
        }
        mixTextViews.forEach { view ->
            val result = (view as WmMixTextView).setCustomText(
                context,
                text,
                wmRes.wmFontsGroup.fontsMap,
                getBackground(),
                folderPath?.name
            )
            if (!result) {
                return false
            }
        }
        return true
    }

    /**
     * Switches every target regardless of the optional flag.
     */
    fun enableOptionalCustomText(enable: Boolean) {
        getCustomTextTargetViews().forEach { view: IWmView ->
            view.enable(enable)
        }
    }

    /**
     * Switches every target regardless of the optional flag.
     */
    fun enableOptionalGreetingText(enable: Boolean) {
        getGreetingTextTargetViews().forEach { view: IWmView ->
            view.enable(enable)
        }
    }

    private fun getCustomIconTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == "type_custom_icon" }
            )
        }
        return wmViews
    }

    /**
     * True when any layout holds a type_custom_icon view.
     */
    fun haveCustomIcon(): Boolean {
        return getCustomIconTargetViews().isNotEmpty()
    }

    fun enableCustomIcon(enable: Boolean) {
        getCustomIconTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    fun isCustomIconEnable(): Boolean {
        val wmViews = getCustomIconTargetViews()
        if (wmViews.isEmpty()) {
            return false
        }
        wmViews.forEach { view: IWmView ->
            if (view.isEnable()) {
                return true
            }
        }
        return false
    }

    /**
     * A null or empty path restores each image's default; any other path replaces it. A container
     * match updates every image view beneath it.
     */
    fun setCustomIcon(path: String?) {
        getCustomIconTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmImageView })
                    viewList.forEach { item: IWmView ->
                        if (path != null && path.isNotEmpty()) {
                            (item as WmImageView).imagePath = path
                        } else {
                            (item as WmImageView).setImageToDefault()
                        }
                    }
                }

                is WmImageView -> {
                    if (path != null && path.isNotEmpty()) {
                        view.imagePath = path
                    } else {
                        view.setImageToDefault()
                    }
                }
            }
        }
    }

    /**
     * Collects the default paths of all custom icon image views and returns the first; at least
     * one must exist, since indexing an empty list throws.
     */
    fun getDefaultCustomIconPath(): String {
        val viewResult = mutableListOf<String>()
        getCustomIconTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmImageView })
                    viewList.forEach { item: IWmView ->
                        viewResult.add((item as WmImageView).getImagePathDefault())
                    }
                }

                is WmImageView -> {
                    viewResult.add(view.getImagePathDefault())
                }
            }
        }
        return viewResult[0]
    }

    private fun getCustomSignatureTargetViews(): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == "type_custom_signature" }
            )
        }
        return wmViews
    }

    /**
     * Matches views whose id equals settingId exactly, across all layouts.
     */
    private fun getPatterningMenuTargetViews(settingId: String): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getValidViews(
                wmViews,
                { it.id == settingId }
            )
        }
        return wmViews
    }

    /**
     * A matched container enables every optional descendant; a matched non-container is switched
     * only when it is optional itself.
     */
    fun enablePatterningMenu(settingId: String, enable: Boolean) {
        getPatterningMenuTargetViews(settingId).forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it.isOptional() })
                    viewList.forEach { item: IWmView ->
                        item.enable(enable)
                    }
                }

                else -> {
                    if (view.isOptional()) {
                        view.enable(enable)
                    }
                }
            }
        }
    }

    fun haveCustomSignature(): Boolean {
        return getCustomSignatureTargetViews().isNotEmpty()
    }

    fun enableCustomSignature(enable: Boolean) {
        getCustomSignatureTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * True when any type_custom_signature view is enabled; false when there are none.
     */
    fun isCustomSignatureEnable(): Boolean {
        val wmViews = getCustomSignatureTargetViews()
        if (wmViews.isEmpty()) {
            return false
        }
        wmViews.forEach { view: IWmView ->
            if (view.isEnable()) {
                return true
            }
        }
        return false
    }

    /**
     * Same rules as setCustomIcon, for type_custom_signature targets.
     */
    fun setCustomSignature(path: String?) {
        getCustomSignatureTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmImageView })
                    viewList.forEach { item: IWmView ->
                        if (path != null && path.isNotEmpty()) {
                            (item as WmImageView).imagePath = path
                        } else {
                            (item as WmImageView).setImageToDefault()
                        }
                    }
                }

                is WmImageView -> {
                    if (path != null && path.isNotEmpty()) {
                        view.imagePath = path
                    } else {
                        view.setImageToDefault()
                    }
                }
            }
        }
    }

    /**
     * Same as getDefaultCustomIconPath for signature views; at least one must exist.
     */
    fun getDefaultCustomSignaturePath(): String {
        val viewResult = mutableListOf<String>()
        getCustomSignatureTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmLayout -> {
                    val viewList: MutableList<IWmView> = mutableListOf()
                    view.getViews(viewList, { it is WmImageView })
                    viewList.forEach { item: IWmView ->
                        viewResult.add((item as WmImageView).getImagePathDefault())
                    }
                }

                is WmImageView -> {
                    viewResult.add(view.getImagePathDefault())
                }
            }
        }
        return viewResult[0]
    }

    fun setBackground(name: String?) {
        if (name == null || name.isEmpty()) {
            return
        }
        val bgDataList = wmRes.wmBackground.datas
        val bgList: MutableList<WmBackground.Background> = ArrayList()
        bgDataList.forEach { item ->
            if (item.name == name) {
                bgList.add(item)
            }
        }
        bgList.forEach { bg ->
            getOptionalBackgroundViews().forEach { view: IWmView ->
                (view as WmLayout).backgroundRef = "@background=" + bg.name
            }
        }
    }

    fun getWatermarkPosition(): String {
        return watermarkMeta.position
    }

    fun enableOptionalSpeedUnit(enable: Boolean) {
        getSpeedUnitTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Matches either the text view id or its container id, through getViews rather than
     * getValidViews.
     */
    fun getSpeedUnitTargetViews(): List<IWmView> {
        return getSimpleTextTargetViewsById("speed_unit_text", "type_speed_unit")
    }

    /**
     * Only WmSimpleTextView matches get the text; container matches are skipped.
     */
    fun setDriveModeData(data: String) {
        getDriveModeTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmSimpleTextView -> {
                    view.updateText(data)
                }
            }
        }
    }

    fun enableOptionalDriveMode(enable: Boolean) {
        getDriveModeTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    fun getDriveModeTargetViews(): List<IWmView> {
        return getSimpleTextTargetViewsById("drive_mode_text", "type_drive_mode")
    }

    fun getModelInfo(): CarModelInfo? {
        return null
    }

    fun setAltitudeData(data: String) {
        getAltitudeTargetViews().forEach { view: IWmView ->
            when (view) {
                is WmSimpleTextView -> {
                    view.updateText(data)
                }
            }
        }
    }

    fun enableOptionalAltitude(enable: Boolean) {
        getAltitudeTargetViews().forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Same id-or-container lookup as the speed unit and drive mode getters.
     */
    fun getAltitudeTargetViews(): List<IWmView> {
        return getSimpleTextTargetViewsById("altitude_text", "type_altitude")
    }

    /**
     * Only WmImageView matches change, and a null or empty path restores the default; container
     * matches are ignored here but are switched by enableCustomIconById.
     */
    fun setCustomIconById(id: String, type: String, path: String?) {
        getCustomIconTargetViewsById(id, type).forEach { view: IWmView ->
            when (view) {
                is WmImageView -> {
                    if (path != null && path.isNotEmpty()) {
                        view.imagePath = path
                    } else {
                        view.setImageToDefault()
                    }
                }

                else -> {}
            }
        }
    }

    fun enableCustomIconById(id: String, type: String, enable: Boolean) {
        getCustomIconTargetViewsById(id, type).forEach { view: IWmView ->
            if (view.isOptional()) {
                view.enable(enable)
            }
        }
    }

    /**
     * Any view whose id equals either argument is returned, from every layout.
     */
    private fun getCustomIconTargetViewsById(customTextViewId: String, customTextContainerId: String): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getViews(
                wmViews,
                { it.id == customTextViewId || it.id == customTextContainerId }
            )
        }
        return wmViews
    }

    /**
     * True when any view with either id is enabled; false when none match.
     */
    fun getEnableById(id: String, type: String): Boolean {
        val wmViews = getCustomIconTargetViewsById(id, type)
        if (wmViews.isEmpty()) {
            return false
        }
        wmViews.forEach { view: IWmView ->
            if (view.isEnable()) {
                return true
            }
        }
        return false
    }

    private fun getSimpleTextTargetViewsById(customTextViewId: String, customTextContainerId: String): List<IWmView> {
        val wmViews = mutableListOf<IWmView>()
        wmLayoutGroup.values.forEach { layout: WmLayoutConfig ->
            layout.getViews(
                wmViews,
                { it.id == customTextViewId || it.id == customTextContainerId }
            )
        }
        return wmViews
    }
}
