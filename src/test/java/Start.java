/*
 * Drives the app under Robolectric against a local DealerServer loaded from the sample data,
 * walking screens in the order a user would. Every step that clicks goes through follow, which
 * drains the main looper and then either builds the activity the click started or reports the
 * dialog it raised. show and print turn each screen into text by walking its view tree. The server
 * is stopped only after the PNG is written, so a failure before that leaves it running.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import com.ralrivex.manup.mclient.Activation;
import com.ralrivex.manup.mclient.R;
import dealerserver.DealerServer;

/**
 * Starts the app as a phone does, with the dealer-server stand-in and its sample data, and shows the
 * first screen. With -Dcode=... it then types that dealer code and taps Activate; with -Duser=... and
 * -Dpassword=... it also picks the dealer and logs in. Each screen is printed; the last one is saved
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        DealerServer server = new DealerServer(Paths.get("stubs/server/sample-data.txt"));
        // Port 0 is passed in and the port returned is what the proxy settings use, so the test
        // never depends on a fixed free port.
        int port = server.start(0);
        // The app's plain HTTP requests go through this proxy, which lands them on the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // AsyncTasks now run on the calling thread, so a network reply is handled before
        // performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dalvik.system.CloseGuard.setEnabled(false); // the app leaves cursors open: keep the output readable
        System.out.println("Dealer server stand-in on 127.0.0.1:" + port);
        // Built from the launcher intent, as a phone starts the app, rather than from a bare
        // Activation intent.
        Activity a = Robolectric.buildActivity(Activation.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
        a = show(a);
        String code = System.getProperty("code"), user = System.getProperty("user");
        if (code != null) {
            ((EditText) a.findViewById(R.id.editText)).setText(code);
            a = tap(a, R.id.button);
        }
        // The dealer list is looked up only when a user was given and activation actually reached
        // the Select Dealer screen; otherwise the login steps are skipped.
        if (user != null && a.findViewById(R.id.lviewDealer) != null) {
            shadowOf((ListView) a.findViewById(R.id.lviewDealer)).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            // -1 is DialogInterface.BUTTON_POSITIVE, which confirms the dealer picked from the
            // list.
            a = follow(a, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1));
            ((EditText) a.findViewById(R.id.editText2)).setText(user);
            ((EditText) a.findViewById(R.id.editText3)).setText(System.getProperty("password", ""));
            a = tap(a, R.id.button3);
        }
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured window still yields
        // a 1x1 image.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/start.png");
        server.stop();
    }

    private static Activity tap(Activity a, int id) throws Exception {
        return follow(a, a.findViewById(id));
    }

    /** Clicks, then opens whatever screen that started, as the system would, and prints it. */
    private static Activity follow(Activity a, View button) throws Exception {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(a).getNextStartedActivity();
        // No activity was started, so the click is taken to have shown a dialog, whose message is
        // printed instead.
        if (next == null) {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            System.out.println("Dialog: " + message.getText());
            return a;
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(cls, next).setup().get());
    }

    private static Activity show(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + a.getTitle());
        print(a.getWindow().getDecorView());
        return a;
    }

    private static void print(View v) {
        // A hidden view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint in brackets, so blank inputs stay identifiable.
            String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println("  " + v.getClass().getSimpleName() + ": " + text.replace("\n", " "));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
