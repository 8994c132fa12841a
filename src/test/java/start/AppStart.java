package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;

import support.KioskRule;

/**
 * The start command (start.sh): with the stub backend running, launches MobileIDActivity in Robolectric as a
 * user's tap on the launcher would, follows the activities the app starts until a home screen stays, then
 * writes the screen (screen.png), its visible views and texts (screen.txt) and the app's log (app.log) to the
 * folder given by -Dout (default target/start). -Ddevice picks the device id (default: the door-access kiosk),
 * -Dseconds how long the app runs.
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w1280dp-h800dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Rule
        public KioskRule kiosk = new KioskRule();

        @Test
        public void start() throws Exception {
            File out = new File(System.getProperty("out", "target/start"));
            out.mkdirs();
            PrintStream log = new PrintStream(new FileOutputStream(new File(out, "app.log")), true);
            ShadowLog.stream = log;
            kiosk.device(System.getProperty("device", KioskRule.ACCESS));
            long seconds = Long.getLong("seconds", 8);

            Activity activity = Robolectric.buildActivity(MobileIDActivity.class).setup().get();
            for (int hop = 0; hop < 10; hop++) {
                KioskRule.idle(seconds * 1000 / 4);
                Intent next = Shadows.shadowOf(kiosk.app).getNextStartedActivity();
                if (next == null) {
                    next = Shadows.shadowOf(activity).getNextStartedActivity();
                }
                if (next == null || next.getComponent() == null) {
                    if (!activity.isFinishing()) {
                        break;
                    }
                    continue;
                }
                log.println("== started " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            KioskRule.idle(seconds * 1000);
            View root = activity.getWindow().getDecorView();
            try (PrintWriter screen = new PrintWriter(new File(out, "screen.txt"))) {
                screen.println("activity: " + activity.getClass().getName());
                dump(root, "", screen);
            }
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 800);
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("screen of " + activity.getClass().getSimpleName() + " written to " + out);
        }

        private static void dump(View v, String indent, PrintWriter w) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            w.println(indent + v.getClass().getSimpleName() + id + text);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    dump(((ViewGroup) v).getChildAt(i), indent + "  ", w);
                }
            }
        }
    }
}
