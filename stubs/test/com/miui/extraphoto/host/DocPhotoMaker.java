/*
 * Host part: makes document photos for the tests and the launcher: a white page, turned a little,
 * with dark text lines and a blue handwritten stroke, on a dark table.
 * Run: mvn test -Dtest=DocPhotoMaker -Dmake.doc=out.jpg [-Dmake.size=1200x900]
 */
package com.miui.extraphoto.host;

import org.junit.Test;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class DocPhotoMaker {
    /** The page's corners TL, TR, BR, BL as fractions of the photo's width and height. */
    public static final float[] PAGE = {0.2f, 0.12f, 0.82f, 0.18f, 0.78f, 0.9f, 0.16f, 0.84f};

    public static File write(File out, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(52, 48, 60));
        g.fillRect(0, 0, width, height);
        Polygon page = new Polygon();
        for (int i = 0; i < 8; i += 2) {
            page.addPoint(Math.round(PAGE[i] * width), Math.round(PAGE[i + 1] * height));
        }
        g.setColor(new Color(236, 232, 222));
        g.fillPolygon(page);
        g.setColor(new Color(30, 30, 30));
        g.setStroke(new BasicStroke(Math.max(2, height / 90f)));
        for (int line = 1; line < 9; line++) {
            float t = line / 10f;
            float x0 = lerp(PAGE[0], PAGE[6], t) * width + width * 0.05f;
            float y0 = lerp(PAGE[1], PAGE[7], t) * height;
            float x1 = lerp(PAGE[2], PAGE[4], t) * width - width * 0.05f;
            float y1 = lerp(PAGE[3], PAGE[5], t) * height;
            g.drawLine(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1));
        }
        g.setColor(new Color(20, 40, 200));
        g.setStroke(new BasicStroke(Math.max(3, height / 60f)));
        g.drawArc(width * 45 / 100, height * 50 / 100, width / 6, height / 8, 20, 250);
        g.dispose();
        out.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(image, "jpg", out);
        return out;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Test
    public void make() throws Exception {
        String out = System.getProperty("make.doc");
        if (out != null) {
            String[] size = System.getProperty("make.size", "1200x900").split("x");
            write(new File(out), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            System.out.println("document photo: " + out);
        }
    }
}
