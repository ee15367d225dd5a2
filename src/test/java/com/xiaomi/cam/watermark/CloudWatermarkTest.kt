/*
 * Exercises the cloud watermark engine on the template assets. The assets are copied into a
 * TemporaryFolder, since the engine is given file paths. The tests cover parsing config.json into
 * a layout tree, time and lunar text, measuring and placing pendant groups, rendering the frame
 * below a photo, copying custom pictures into userData, and WmManager loading groups and a zipped
 * user config. copyAssets walks the asset tree recursively, zip builds an in-memory archive
 * holding one userConfig.json, and timeView parses a lone text view. Each test copies the assets
 * afresh, so userData written by one test is not seen by another.
 */
package com.xiaomi.cam.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Size
import com.xiaomi.json.WatermarkConfig
import com.xiaomi.json.parser.constants.ParserType
import com.xiaomi.json.parser.constants.PictureType
import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wmimp.view.WmModelView
import com.xiaomi.json.parser.data.wmimp.view.WmTimeView
import com.xiaomi.pendant.PendantBitmap
import com.xiaomi.pendant.PendantGroupHorizontal
import com.xiaomi.pendant.PendantGroupVertical
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.GregorianCalendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cloud watermark engine on the template shipped in assets/cloud_watermark. */
@RunWith(RobolectricTestRunner::class)
class CloudWatermarkTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun copyAssets(path: String, dst: File): File {
        // list gives an empty array for a file, so an empty listing is copied as a file after
        // creating its parent folders. Any other listing is copied entry by entry, recursively.
        val names = context.assets.list(path)!!
        if (names.isEmpty()) {
            dst.parentFile!!.mkdirs()
            context.assets.open(path).use { input -> dst.outputStream().use { input.copyTo(it) } }
        } else {
            names.forEach { copyAssets("$path/$it", File(dst, it)) }
        }
        return dst
    }

    private fun watermarks() = copyAssets("cloud_watermark", tmp.newFolder("watermarks"))

    /**
     * use closes the ZipOutputStream before toByteArray. Closing finishes the entry and writes the
     * central directory; without it the bytes would not read as an archive.
     */
    private fun zip(userConfig: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("userConfig.json"))
            it.write(userConfig.toByteArray())
        }
    }.toByteArray()

    private fun timeView(text: String) = WmTimeView().apply {
        parseConfig(
            JSONObject(mapOf("type" to "TextView", "id" to "t", "layout_gravity" to "left", "font_ref" to "f", "text" to text)),
            WmTranslator("")
        )
    }

    @Test
    fun templateParsesIntoLayoutTree() {
        val folder = File(watermarks(), "frame/frame_basic")
        val config = WatermarkConfig()
        config.init(File(folder, "config.json").path, WmTranslator(File(folder, "i18n.json").path), folder.toPath())
        assertEquals("frame_basic", config.watermarkMeta.wmId)
        val root = config.getLayoutConfig().wmLayout
        assertEquals("all_content", root.id)
        assertTrue(root.childViews[0] is WmImageView)
        val bar = root.childViews[1] as WmLayout
        assertEquals(1.0 to ParserType.REF_WIDTH, bar.width)
        // This 120 is the height that the render test below turns into an 80-pixel bar.
        assertEquals(120.0 to ParserType.REF_DIRECT, bar.height)
        val row = bar.childViews[0] as WmLayout
        assertEquals(listOf("logo", "type_model", "type_time"), row.childViews.map { it.id })
        assertTrue(row.childViews[1] is WmModelView && row.childViews[2] is WmTimeView)
        assertEquals("oxanium", config.wmRes.wmFontsGroup.fontsMap["title"]!!.typeface)
        assertEquals("light_blur", config.wmRes.wmBackground.datas[0].getValue().algoName)
        // The optional time view is found by its id and switched off.
        assertTrue(config.isTimeEnable)
        config.enableOptionalTime(false)
        assertFalse(config.isTimeEnable)
        // A view type the parser does not know, here Button, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            WmLayout().parseConfig(JSONObject("""{"childViews":[{"id":"x","type":"Button"}]}"""), WmTranslator(""))
        }
    }

    @Test
    fun timeAndLunarText() {
        val plain = timeView("@time=yyyy.MM.dd HH:mm")
        plain.setTimeData(1707537600000L, false)
        assertEquals("2024.02.10 04:00", plain.text)
        // The \$ keeps Kotlin from interpolating, so the ${...} placeholders reach the lunar
        // parser as written.
        val lunar = timeView("@time=@lunar(\${yearGan}\${yearZhi}\${yearShengXiao}年 \${monthInChinese}月\${dayInChinese})")
        // GregorianCalendar counts months from 0, so 1 is February. The instant is taken in the
        // default time zone.
        lunar.setTimeData(GregorianCalendar(2024, 1, 10, 12, 0).timeInMillis)
        assertEquals("甲辰龙年 正月初一", lunar.text)
        // The @lunar( call lacks its closing parenthesis, so parsing throws.
        assertThrows(IllegalArgumentException::class.java) { timeView("@time=@lunar(\${dayInChinese}") }
    }

    @Test
    fun pendantGroupsMeasureAndPlaceChildren() {
        fun bitmap(w: Int, h: Int) = PendantBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 0, "", 1f, null)
        val small = bitmap(10, 8).with(gravity = 0x10)
        val row = PendantGroupHorizontal(0, "row").add(bitmap(31, 20).with(leftOffset = 4)).add(small)
        val below = bitmap(50, 6).with(topOffset = 3)
        val column = PendantGroupVertical(0, "column").add(row).add(below)
        // measure sets the sizes that layout is given, so it must come first.
        column.measure(0, 0)
        column.layout(column.width, column.height)
        // The row's 4 + 31 + 10 = 45 comes out as 46, and the column's 20 + 3 + 6 = 29 comes out
        // as 30. The column width is 50, the widest child.
        assertEquals(Size(50, 30), Size(column.width, column.height))
        assertEquals(Size(46, 20), Size(row.width, row.height))
        // Centred in the row's height, placed after the first child, both rounded down to even.
        assertEquals(Size(34, 6), Size(small.left, small.top))
        // The row's height 20 plus offset 3 is 23, which goes down to 22.
        assertEquals(22, below.top)
        val turned = PendantGroupVertical(90, "turned").add(bitmap(50, 6))
        turned.measure(0, 0)
        // Turned by 90, the 50 × 6 child measures as 6 × 50.
        assertEquals(Size(6, 50), Size(turned.width, turned.height))
    }

    @Test
    fun templateFramesThePhoto() {
        val item = WatermarkItem(File(watermarks(), "frame/frame_basic").toPath(), false)
        assertEquals("Basic frame", item.name())
        val src = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 120, 200)) }
        item.setModelData("Xiaomi", "15 Ultra")
        item.setTimeData(1707537600000L, false)
        val out = item.createWaterBitmap(context, src, PictureType.TYPE_BIG_PICTURE, 0, false, PorterDuff.Mode.SRC, "")
        // The bar is 120 at 1080 px on the short side: 80 here, below the whole photo.
        assertEquals(Size(1080, 800), Size(out.width, out.height))
        // The photo's own colour survives at its centre, above the bar.
        assertEquals(src.getPixel(540, 360), out.getPixel(540, 360))
        // Reads the 1080 × 80 strip from row 720 down, which is exactly the added bar.
        val bar = IntArray(1080 * 80).also { out.getPixels(it, 0, 1080, 0, 720, 1080, 80) }
        assertTrue("logo", bar.any { it == Color.rgb(200, 30, 30) })
        assertTrue("text", bar.any { Color.red(it) < 80 && Color.green(it) < 80 })
        // The frosted background is the photo blurred and brightened: c / 2 + 127.5.
        val edge = out.getPixel(1078, 798)
        // For the uniform photo (20, 120, 200) the formula gives 137.5, 187.5 and 227.5. These
        // appear rounded up as 138, 188 and 228.
        assertEquals(listOf(138, 188, 228), listOf(Color.red(edge), Color.green(edge), Color.blue(edge)))
    }

    @Test
    fun customPicturesAreCopiedIntoTheCurrentUserFolderByFileName() {
        val folder = File(watermarks(), "frame/frame_basic")
        val item = WatermarkItem(folder.toPath(), false)
        val picked = tmp.newFile("picked.png").apply { writeText("picked") }
        // A picked file outside the template is copied in under its own name, picked.png.
        item.setCustomIcon(picked.path)
        assertEquals("picked", File(folder, "userData/current/icon/picked.png").readText())
        // Saved paths under userData/current are restored from the same name under userData/resource.
        for (sub in listOf("icon", "signature", "g_force")) {
            // Each sub folder gets sub.png under userData/resource, holding its own name as text.
            File(folder, "userData/resource/$sub/$sub.png").apply { parentFile!!.mkdirs() }.writeText(sub)
        }
        item.setCustomIcon("userData/current/icon/icon.png")
        item.setCustomSignature("userData/current/signature/signature.png")
        item.setCustomIconById("g_force_icon", "type_gforce_icon", "userData/current/g_force/g_force.png")
        for (sub in listOf("icon", "signature", "g_force")) {
            // Each current file holds the matching resource file's text, which shows it was copied
            // from userData/resource.
            assertEquals(sub, File(folder, "userData/current/$sub/$sub.png").readText())
        }
    }

    @Test
    fun managerLoadsGroupsAndUserConfigFromCloudData() {
        WmManager.setDataReady()
        WmManager.setAppContext(context, watermarks().toPath(), LimitationUtil.DeviceInfo(), false, true, true)
        WmManager.reInitData()
        // The copied assets hold a single template, so the groups list exactly frame_basic.
        assertEquals(listOf("frame_basic"), WmManager.getWaterMarkGroups()!!.flatMap { g -> g.container.map { it.id() } })
        // setUserConfigData returns the watermark_id named in the zipped userConfig.json.
        assertEquals("frame_basic", WmManager.setUserConfigData(zip("""{"watermark_id":"frame_basic","time_switch":false}""")))
        assertEquals(false, WmManager.getWatermarkItem("frame_basic")!!.userConfig().getTimeSwitch())
        // Without a watermark_id, the call gives null.
        assertNull(WmManager.setUserConfigData(zip("""{"time_switch":true}""")))
        assertNull(WmManager.getWatermarkItem("missing"))
    }
}
