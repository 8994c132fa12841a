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
 * folder given by -Dout (default target/start). -Ddevice picks the device id (default: the door-access kiosk).
 * The app has settled once it holds the backend's platform (appType) for the device and no activity has started
 * for five seconds; -Dseconds caps the run (default 180). Unless -Dactivate=false the backend first activates
 * the device (the ACTIVATE_DEVICE push with its key), else a new device shows its registration screen. -Dtap lists the id
 * names or texts of views the user taps once each when shown (default: the licence screen's Skip, btn_activate,
 * then OK on its warning).
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.setSecurityManager(null); // the run's guard against the app's own exit ends with the run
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
            String device = System.getProperty("device", KioskRule.ACCESS);
            kiosk.device(device);
            boolean activate = Boolean.parseBoolean(System.getProperty("activate", "true"));
            if (activate) {
                // The backend activates the device with a push carrying its key, as after its registration.
                java.util.Map<String, String> push = new java.util.HashMap<>();
                push.put("type", "ACTIVATE_DEVICE");
                push.put("extra", kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(device).get("loginKey").getAsString());
                com.google.firebase.messaging.FirebaseMessagingService.deliver(kiosk.app, push, null);
            }
            long seconds = Long.getLong("seconds", 180);
            // A device that is not activated settles on its registration screen, whatever its platform.
            int appType = !activate ? 0 : kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(device).get("appType").getAsInt();

            java.util.List<String> taps = new java.util.ArrayList<>(java.util.Arrays.asList(
                    System.getProperty("tap", "btn_activate,OK").split(",")));
            Activity activity = Robolectric.buildActivity(MobileIDActivity.class).setup().get();
            // The app ends its process after an appType change (System.exit); here the run goes on with the
            // activity it started, as the restarted process would.
            KioskRule.guardExit();
            for (long round = 0, quiet = 0; round < seconds * 2 && (quiet < 10 || (activate && kiosk.prefs().getInt("appType", 6) != appType)); round++, quiet++) {
                try {
                    KioskRule.idle(500);
                } catch (SecurityException exit) {
                    log.println("== process ended (" + exit.getMessage() + "), restarted");
                    quiet = 0;
                }
                for (String tap : new java.util.ArrayList<>(taps)) {
                    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), tap)
                            : find(activity.getWindow().getDecorView(), tap);
                    if (button != null) {
                        log.println("== tap " + tap);
                        button.performClick();
                        taps.remove(tap);
                        quiet = 0;
                    }
                }
                Intent next = Shadows.shadowOf(kiosk.app).getNextStartedActivity();
                if (next == null) {
                    next = Shadows.shadowOf(activity).getNextStartedActivity();
                }
                if (next == null || next.getComponent() == null) {
                    continue;
                }
                quiet = 0;
                log.println("== started " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            KioskRule.idle(1000);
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

        /** The shown view whose id name or text is the given word. */
        private static View find(View v, String word) {
            if (!v.isShown()) {
                return null;
            }
            if ((v.getId() != View.NO_ID && v.getId() > 0 && word.equals(v.getResources().getResourceEntryName(v.getId())))
                    || (v instanceof TextView && word.equalsIgnoreCase(((TextView) v).getText().toString()))) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = find(((ViewGroup) v).getChildAt(i), word);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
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
