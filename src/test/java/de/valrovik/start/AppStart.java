package de.valrovik.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.nav.IdRes;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.activity.IntroActivity;
import de.valrovik.test.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: starts the app under Robolectric as a user does, with the
 * update-server stand-in serving the sample dataset, and follows each screen the app opens
 * (splash, intro, map). For each it prints the activity, its title and visible texts and writes
 * a screenshot to target/start/. Run from the repository root:
 * mvn -o -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final File SHOTS = new File("target/start");
    private int count;

    @Test
    public void start() throws IOException {
        final String base = AppFixture.server().getBaseUrl();
        System.out.println("Update-server stand-in at " + base + " (system property updateBaseUrl)");
        AppFixture.setOnline(true);
        ActivityController<? extends Activity> screen = AppFixture.launch();
        show(screen.get(), "launched");
        if (AppFixture.answerPermissions(screen.get(), true)) {
            System.out.println("The system asked for the storage permission: allowed");
        }
        final Activity splash = screen.get();
        final View progress = splash.findViewById(IdRes.progKind);
        AppFixture.waitUntil("the setup to go on", () -> {
            // one message at a time: the progress shows only between two of them
            for (int i = 0; i < 50 && !progress.isShown() && !splash.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            return progress.isShown() || splash.isFinishing();
        });
        if (progress.isShown()) {
            show(splash, "setting up");
        }
        while (screen.get().findViewById(IdRes.map) == null) {
            final Activity current = screen.get();
            AppFixture.waitUntil("the user's turn", () -> current.isFinishing() || AppFixture.shownDialog() != null
                    || current instanceof IntroActivity);
            final AlertDialog dialog = AppFixture.shownDialog();
            if (dialog != null) {
                show(current, "a dialog");
                return;
            }
            if (!current.isFinishing()) {
                final Button button = current.findViewById(IdRes.button);
                System.out.println("The user taps \"" + button.getText() + "\"");
                button.performClick();
                AppFixture.idle();
                if (!current.isFinishing()) {
                    show(current, "next page");
                    continue;
                }
            }
            screen = AppFixture.start(AppFixture.awaitStartedActivity());
            AppFixture.idle();
            if (screen.get().findViewById(IdRes.map) != null) {
                AppFixture.waitUntil("the map's first frame",
                        () -> AppHolders.getAppHolder().getPlotRenderer().getBitmap() != null);
            }
            show(screen.get(), "started");
        }
        System.out.println("Dataset open in the engine: " + JNIGlue.getInstance().datasetPath());
    }

    private void show(Activity activity, String what) {
        final View decor = activity.getWindow().getDecorView();
        final List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        count++;
        System.out.println("Screen " + count + ": " + activity.getClass().getSimpleName() + " (" + what + ")");
        final ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        System.out.println("  title: " + (bar != null ? bar.getTitle() : activity.getTitle()));
        System.out.println("  texts: " + texts);
        screenshot(decor, count + "-" + activity.getClass().getSimpleName());
        final AlertDialog dialog = AppFixture.shownDialog();
        if (dialog != null) {
            final List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  dialog: " + dialogTexts);
            screenshot(dialog.getWindow().getDecorView(), count + "-" + activity.getClass().getSimpleName() + "-dialog");
        }
    }

    private static void screenshot(View view, String name) {
        SHOTS.mkdirs();
        final File file = new File(SHOTS, name + ".png");
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
