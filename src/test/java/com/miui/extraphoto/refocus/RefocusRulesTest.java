/*
 * Checks the refocus rules on synthetic inputs. A depth photo from DepthPhotoMaker must give its
 * metadata and split into a leading part, the origin photo and the depth map. View points must map
 * onto the processed bitmap through fitting, rotation and mirroring. The adjust processors must
 * turn a blur level into one of 25 f-number indexes. Photo-info values come from provider, a proxy
 * that answers getters by name, so each case names only the getters it needs.
 */
package com.miui.extraphoto.refocus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.miui.extraphoto.host.DepthPhotoMaker;
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData;
import com.miui.extraphoto.refocus.function.adjuest.processor.ArcSoftAdjustProcessor;
import com.miui.extraphoto.refocus.function.adjuest.processor.MiCameraAdjustProcessor;
import com.miui.extraphoto.refocus.manager.CoordinateManager;
import com.miui.extraphoto.refocus.model.DepthPhotoMetaData;
import com.miui.extraphoto.refocus.utils.DualPhotoFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RefocusRulesTest {
    /** A photo-info provider answering the named getters from the map and 0/false otherwise. */
    private static IPhotoInfoProvider provider(Map<String, Object> values) {
        return (IPhotoInfoProvider) Proxy.newProxyInstance(IPhotoInfoProvider.class.getClassLoader(),
                new Class<?>[] {IPhotoInfoProvider.class}, (proxy, method, args) -> {
                    // The lookup uses the method name alone and ignores the arguments. A stored
                    // value must be the boxed form of the getter's return type. Map.of holds no
                    // nulls, so null here means the name was not given.
                    Object value = values.get(method.getName());
                    if (value != null) {
                        return value;
                    }
                    Class<?> type = method.getReturnType();
                    // Arrays and objects get null, so a getter returning long or double must be
                    // named in the map.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : null;
                });
    }

    @Test
    public void depthMapXmlGivesTheMetadataAndSplitsThePhotoInThree() throws Exception {
        // The temp file is created in a folder named target under the working directory, and that
        // folder must already exist. Parsing then works only on the bytes read from it.
        File file = DepthPhotoMaker.make(File.createTempFile("depth", ".jpg", new File("target")), 320, 240, true);
        byte[] data = Files.readAllBytes(file.toPath());
        file.delete();
        DepthPhotoMetaData meta = new DepthPhotoMetaData();
        meta.extractDepthData(new ByteArrayInputStream(data));
        assertEquals(1, meta.mVersionCode);
        assertEquals(40, meta.blurLevelInt);
        assertEquals(106, meta.focusX);
        assertEquals(120, meta.focusY);
        // There is one byte per depth sample: 80 × 60 gives 4800 bytes, a quarter of the 320 × 240
        // photo on each side.
        assertEquals(80 * 60, meta.mDepthDataLength);
        assertEquals(80, meta.depthWidth);
        assertEquals(60, meta.depthHeight);
        assertEquals("portrait", meta.portraitType);

        int[] split = DualPhotoFormatUtils.getDataSeparation(data, meta);
        // The photo is laid out as leading part, origin photo, depth map. So the origin starts at
        // the length minus both tail lengths, and the depth map starts at the length minus its
        // own.
        assertEquals(data.length - meta.mDepthDataLength - meta.mOriginPhotoDataLength, split[0]);
        assertEquals(data.length - meta.mDepthDataLength, split[1]);
        Bitmap origin = DualPhotoFormatUtils.decodeOriginBitmap(data, split, null);
        assertEquals(320, origin.getWidth());
        byte[] depth = DualPhotoFormatUtils.getDeepData(data, split);
        // Index 30 × 80 + 26 is row 30, column 26 of the 80-wide map. At four photo pixels per
        // sample that is (104, 120), beside the focus (106, 120). The & 0xff reads the signed byte
        // as 0 to 255.
        assertEquals(DepthPhotoMaker.NEAR, depth[30 * 80 + 26] & 0xff);
        assertEquals(DepthPhotoMaker.FAR, depth[0] & 0xff);
        // Without lengths the parts are found by their JPEG markers.
        meta.mOriginPhotoDataLength = -1;
        assertArrayEquals(split, DualPhotoFormatUtils.getDataSeparation(data, meta));
    }

    private static PointF toBitmap(CoordinateManager manager, float x, float y) {
        PointF point = new PointF(x, y);
        manager.convertPointFromViewToBitmap(point);
        // The manager writes its result back into point. Rounding keeps float error from failing
        // PointF's exact equals.
        return new PointF(Math.round(point.x), Math.round(point.y));
    }

    @Test
    public void viewPointsMapToTheProcessedBitmapThroughRotationAndMirror() {
        CoordinateManager manager = new CoordinateManager();
        manager.attachCoordinateInfo(640, 600, provider(Map.of("getProcessWidth", 1280, "getProcessHeight", 960)));
        // Fitted to the width, centred vertically: 60 view pixels above and below the image.
        assertEquals(new PointF(0, 0), toBitmap(manager, 0, 60));
        // At 640 / 1280 = 0.5 the image is 480 high in the 600-high view, so the view centre (320,
        // 300) lands on the bitmap centre.
        assertEquals(new PointF(640, 480), toBitmap(manager, 320, 300));

        manager.attachCoordinateInfo(480, 640, provider(Map.of("getProcessWidth", 1280, "getProcessHeight", 960, "getDepthDataOrientation", 6)));
        // At 0.5 the view's top-left reaches the bitmap's bottom-left (0, 960) and its top-right
        // reaches (0, 0). So the view's top edge runs up the bitmap's left column.
        assertEquals(new PointF(0, 960), toBitmap(manager, 0, 0));
        assertEquals(new PointF(0, 0), toBitmap(manager, 480, 0));

        manager.attachCoordinateInfo(640, 480, provider(Map.of("getProcessWidth", 1280, "getProcessHeight", 960, "isMirror", true)));
        // The 640 × 480 view is exactly half the bitmap, so there is no margin, and mirroring
        // sends view x 0 to bitmap x 1280.
        assertEquals(new PointF(1280, 0), toBitmap(manager, 0, 0));
    }

    /**
     * The focus (400, 300) lies on a 1600-wide origin processed 400 wide. This matches the
     * asserted scale 400 / 1600 = 0.25 and focusX 400 × 0.25 = 100.
     */
    private static RefocusData extract(int blurLevel) {
        ArcSoftAdjustProcessor processor = new ArcSoftAdjustProcessor(null,
                provider(Map.of("getBlurLevel", blurLevel, "getFocusX", 400, "getFocusY", 300, "getOriginBitmapWidth", 1600, "getProcessWidth", 400)));
        RefocusData data = new RefocusData();
        processor.extractInitData(data);
        return data;
    }

    @Test
    public void blurLevelSelectsTheFNumberIndex() {
        ArcSoftAdjustProcessor processor = new ArcSoftAdjustProcessor(null, provider(Map.of()));
        RefocusData data = extract(40);
        assertEquals(9, data.currentIndex);
        assertEquals(25, data.count);
        assertEquals("2.8", processor.getDisplayText(data.currentIndex));
        assertEquals("2.80", processor.generateStaticString(data));
        assertEquals(0.25f, data.scale, 0f);
        assertEquals(100, data.focusX);
        // 45 is read as 44 (f/2.5); a level not in the table falls back to the first index.
        assertEquals("2.5", processor.getDisplayText(extract(45).currentIndex));
        assertEquals(0, extract(41).currentIndex);
        assertEquals("16.0", processor.getDisplayText(24));
        // For the save the focus is scaled to the origin and the full blur level is used.
        processor = new ArcSoftAdjustProcessor(null, provider(Map.of("getOriginBitmapWidth", 1600, "getProcessWidth", 400)));
        // data still holds focusX 100 and scale 0.25 from extract(40). The export multiplies by
        // 1600 / 400, which gives 400 and scale 1.
        processor.prepareForExport(data);
        assertEquals(400, data.focusX);
        assertEquals(1f, data.scale, 0f);
    }

    @Test
    public void miCameraTopBlurLevelShowsTheLastFNumber() {
        // Blur level 1000 is the algorithm's last value, one past the 25 f-numbers shown.
        RefocusData data = new RefocusData();
        // getApertures gets an empty array rather than the proxy's null. Level 1000 lands on the
        // last index, 24.
        new MiCameraAdjustProcessor(null, provider(Map.of("getBlurLevel", 1000, "getApertures", new float[0]))).extractInitData(data);
        assertEquals(24, data.currentIndex);
        assertEquals(25, data.count);
    }
}
