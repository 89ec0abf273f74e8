/*
 * Advances the main looper in 100 ms steps. It then reports every root view registered with
 * WindowManagerGlobal, the latest dialog, the latest toast and each started intent, and finally
 * draws the activity's decor view into a bitmap. Native graphics mode is what lets that bitmap
 * hold real pixels.
 */
package com.melmerix.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches WebviewActivity under Robolectric as Android's launcher would, runs it for
 * some seconds of app time, passes each message of -Dalerts=a,b to the page's alert handler as the
 * page's buttons would, prints what the screen holds and writes target/screen.png.
 * Run: mvn -q test -Dtest=StartApp [-Dalerts=over,share]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends Log output, CpsLog's included, to stdout so it shows in the run.
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, launcher).setup().get();
        // Eight seconds of app time lets timed launch work run before any alert is sent.
        runFor(8);
        android.webkit.WebView page = (android.webkit.WebView) activity.webView.getView();
        // An unset property splits into one empty string, which the isEmpty check skips;
        // "over,,share" likewise skips its empty middle entry.
        for (String alert : System.getProperty("alerts", "").split(",")) {
            if (!alert.isEmpty()) {
                System.out.println("alert: " + alert);
                // The JsResult callback ignores confirm and cancel, so nothing waits on it.
                shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), alert, new android.webkit.JsResult(result -> { }));
                runFor(2);
            }
        }
        System.out.println("page: " + shadowOf(page).getLastLoadedUrl());
        // mViews is WindowManagerGlobal's internal list of root views, so dialogs and popups are
        // printed as well as the activity.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            System.out.println("window:");
            print(window, "  ");
        }
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes each intent as it returns it, so the loop drains the
        // queue and ends on null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser wraps the shared intent in EXTRA_INTENT, so its text is printed; other
            // intents print their data URI, such as a store link.
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started.getAction() + " " + (shared == null ? started.getDataString() : shared.getStringExtra(Intent.EXTRA_TEXT)));
        }
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void runFor(int seconds) {
        // Runs seconds × 10 steps of 100 ms, so runFor(2) runs 20 steps, and a delay posted during
        // a step counts from that step.
        for (int step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        int id = view.getId();
        // An id whose top byte is zero was set in code, such as PromptDialog's 1001 to 1003, and
        // has no resource entry, so it prints as a number; other ids print their resource entry
        // name.
        String name = id == View.NO_ID ? "" : " #" + (id >>> 24 == 0 ? id : view.getResources().getResourceEntryName(id));
        System.out.println(indent + view.getClass().getName() + name + text + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children print one level deeper, two more spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
