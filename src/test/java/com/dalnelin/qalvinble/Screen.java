package com.dalnelin.qalvinble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user would: reads what is shown and taps what is named. */
public class Screen {
    public final MainActivity activity;
    final ActivityController<MainActivity> controller;

    Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app with Bluetooth on and the location permission granted. */
    public static Screen start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.idle();
        return screen;
    }

    /** Runs what the main looper has queued, with time for a few frames to lay out the screen. */
    public void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets that much time pass on the main looper. */
    public void idleFor(long milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Sends the app to the background, as Home does, lets a second pass, and brings it back. */
    public void leaveAndComeBack() {
        controller.pause().stop();
        idleFor(1000);
        controller.restart().resume();
        idle();
    }

    /** The titles and messages of every alert shown so far, oldest first. */
    public List<String> alerts() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                texts.add(shadowOf((android.app.AlertDialog) d).getTitle() + ": " + shadowOf((android.app.AlertDialog) d).getMessage());
            }
        }
        return texts;
    }

    /** Idles the main looper until the condition holds, for work that runs on other threads. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen shows " + text() + " " + dialogText());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        idle();
    }

    public String title() {
        TextView title = activity.findViewById(MainActivity.id_title);
        return title == null ? null : title.getText().toString();
    }

    /** The texts of the main screen's shown views, in layout order. */
    public List<String> text() {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.content_frame), texts, new ArrayList<>());
        return texts;
    }

    /** The text shown next to the label, on the main screen. */
    public String value(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The title and texts of the dialog on top, or an empty string when none is shown. */
    public String dialogText() {
        Dialog dialog = dialog();
        if (dialog == null) return "";
        List<String> texts = new ArrayList<>();
        if (dialog instanceof android.app.AlertDialog) {
            texts.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()));
            texts.add(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
        } else {
            collect(dialog.getWindow().getDecorView(), texts, new ArrayList<>());
        }
        return String.join("\n", texts);
    }

    public void dialogOk() {
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void type(String text) {
        List<View> views = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), new ArrayList<>(), views);
        for (View v : views) {
            if (v instanceof EditText) ((EditText) v).setText(text);
        }
    }

    /** Taps the shown view with that text, in the dialog on top if there is one. */
    public void click(String text) {
        tap(text);
        idle();
    }

    /** Taps it and gives nothing time to answer. */
    public void tap(String text) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(root, texts, views);
        int index = texts.indexOf(text);
        if (index < 0) throw new AssertionError("no " + text + " in " + texts);
        View view = views.get(index);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    static void collect(View view, List<String> texts, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            views.add(view);
        } else if (view instanceof EditText) {
            texts.add("");
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, views);
            }
        }
    }
}
