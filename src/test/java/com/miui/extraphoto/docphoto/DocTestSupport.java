/*
 * Test helpers for the document photo tests. launch clears every "launch." system property and
 * sets defaults for the run time, the window PNG path and the screen qualifiers. It then applies
 * the caller's key=value overrides and runs the Launcher while capturing standard output. activity
 * and manager read back the activity the Launcher left in its static field, and that activity's
 * private manager through reflection, so they only return something meaningful after launch has
 * run. written finds the output file path in the captured text.
 */
package com.miui.extraphoto.docphoto;

import android.app.Activity;

import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.host.DocPhotoMaker;
import com.miui.extraphoto.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

/** Runs the launcher as the README does and hands back what it printed. */
final class DocTestSupport {
    static final File DIR = new File("target/docphoto-test");

    static File page(String name, int w, int h) throws Exception {
        return DocPhotoMaker.write(new File(DIR, name), w, h);
    }

    static String launch(String... props) throws Exception {
        // System properties last for the whole JVM, so earlier launch.* keys are cleared first to
        // keep one test's overrides from leaking into the next.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("launch.")) {
                System.clearProperty(key);
            }
        }
        System.setProperty("launch.seconds", "4");
        System.setProperty("launch.png", new File(DIR, "window.png").getPath());
        System.setProperty("launch.qualifiers", "w400dp-h860dp-xhdpi");
        for (String prop : props) {
            // Each prop must contain '=', or indexOf gives -1 and substring(0, -1) throws;
            // "seconds=2" sets launch.seconds to 2, replacing the default 4 because overrides are
            // applied after the defaults.
            int eq = prop.indexOf('=');
            System.setProperty("launch." + prop.substring(0, eq), prop.substring(eq + 1));
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to the buffer with autoflush on, and the finally block restores the real
        // System.out even when launch throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new Launcher().launch();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static Activity activity() {
        return Launcher.sActivity;
    }

    static DocPhotoManager manager() throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = activity().getClass().getDeclaredField("mDocPhotoManager");
        field.setAccessible(true);
        return (DocPhotoManager) field.get(activity());
    }

    static File written(String printed) {
        for (String line : printed.split("\n")) {
            if (line.startsWith("file written: ")) {
                // 14 is the length of "file written: ", and the path ends at the last " (", so
                // "file written: out/a.png (12 KB)" gives out/a.png; null comes back when no line
                // starts with the prefix.
                return new File(line.substring(14, line.lastIndexOf(" (")));
            }
        }
        return null;
    }
}
