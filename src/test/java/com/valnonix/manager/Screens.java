/*
 * Test helpers: wait for work that the app does on its own threads, find views in a screen or a
 * dialog, and press dialog buttons.
 */
package com.valnonix.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

final class Screens {
    private Screens() {}

    /** Runs the main looper until the condition holds; background threads post their results there. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast that starts with this text, then forgets the toasts so the next wait needs a new one. */
    static void waitForToast(String text) {
        try {
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().startsWith(text));
        } catch (AssertionError e) {
            throw new AssertionError("Last toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
        ShadowToast.reset();
    }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, test, found);
        }
    }

    /** The first TextView (or Button, EditText) whose text or hint is the given one. */
    static <T extends TextView> T byText(View root, Class<T> type, String text) {
        List<T> found = views(root, type, v -> text.equals(v.getText().toString())
                || (v.getHint() != null && text.equals(v.getHint().toString())));
        if (found.isEmpty()) throw new AssertionError("No view with text " + text);
        return found.get(0);
    }

    static <T extends TextView> T byText(Dialog dialog, Class<T> type, String text) {
        return byText(dialog.getWindow().getDecorView(), type, text);
    }

    static <T extends TextView> T byText(Activity activity, Class<T> type, String text) {
        return byText(activity.getWindow().getDecorView(), type, text);
    }

    static boolean shows(View root, String part) {
        return !views(root, TextView.class, v -> v.getText().toString().contains(part)).isEmpty();
    }

    static boolean shows(Activity activity, String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(android.app.AlertDialog dialog, int which) {
        click(dialog.getButton(which));
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
