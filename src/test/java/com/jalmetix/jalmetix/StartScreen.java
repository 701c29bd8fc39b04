package com.jalmetix.jalmetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetix.jalmetix.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command (README): starts the stub server on a free loopback port, points the API URL
 * setting at it, launches MainActivity under Robolectric as the launcher would, answers the storage
 * prompt as a user who allows it, runs the main looper, plays the user's actions of the property
 * start.steps, then prints the screen's visible texts and controls and saves a PNG of it
 * (target/screen.png). Not a test: surefire runs only *Test classes.
 */
public class StartScreen extends AppTestBase {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's threads would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        MainActivity activity = launch();
        answerStoragePrompt(true);
        run(3000);
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                act(activity, step.trim());
                run(1500);
            }
        }
        print(activity, server);
    }

    /**
     * One user action on the shown views, named by id: type:ID=TEXT, click:ID, row:LISTID=INDEX, or
     * code:EMAIL, which types the code that the stub server mailed to EMAIL.
     */
    private static void act(Activity activity, String step) {
        System.out.println("step " + step);
        String[] arg = step.substring(step.indexOf(':') + 1).split("=", 2);
        View root = activity.getWindow().getDecorView();
        if (step.startsWith("type:")) {
            ((EditText) find(root, arg[0])).setText(arg[1]);
        } else if (step.startsWith("click:")) {
            // the app's buttons act on the press
            View v = find(root, arg[0]);
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        } else if (step.startsWith("row:")) {
            ListView list = (ListView) find(root, arg[0]);
            int i = Integer.parseInt(arg[1]);
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        } else if (step.startsWith("code:")) {
            String code = server.lastCode(arg[0]);
            for (int i = 0; i < code.length(); i++) {
                ((EditText) find(root, "code" + (i + 1) + "TF")).setText(code.substring(i, i + 1));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The shown view with that id name. */
    private static View find(View view, String idName) {
        if (view.isShown() && view.getId() > 0 && idName.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view == view.getRootView()) {
            throw new IllegalArgumentException("no view " + idName + " shown");
        }
        return null;
    }

    /** Runs the main looper for a while: the server's answers arrive on it. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void print(Activity activity, StubServer server) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + FlowLogic.shared().current_screen + ", settings calls to the stub server: " + server.requests("wls_settings").size());
        if (server.devices().containsKey(Main.shared().deviceID)) {
            System.out.println("device on the stub server: " + server.devices().get(Main.shared().deviceID));
        }
        dump(root, "");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? idName(view) : "";
        String line = null;
        if (view instanceof EditText) {
            line = "[field " + id + ": " + ((EditText) view).getText() + "]";
        } else if (view instanceof CompoundButton) {
            line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText() + " (" + id + ")";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = (view.isClickable() ? "[button " + id + "] " : "") + ((TextView) view).getText();
        } else if (view.isClickable() && !id.isEmpty()) {
            line = "[" + (view instanceof ImageView ? "image button " : "control ") + id + "]";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), line == null ? indent : indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
