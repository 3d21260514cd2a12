/*
 * Shows a splash screen that waits for first-time setup and then opens either the intro or the
 * main navigation screen. On creation, if the app is already marked initialized, it moves on at
 * once; otherwise a SetupTask is built and started in onStart once storage permission is granted.
 * The task ticks every 100 ms in the background, drives the install manager and the map file scan
 * from the UI thread, and posts progress, phase and source-selection updates back to the activity.
 * The remaining delay and the state bits survive recreation through the saved instance state.
 * CompletionHandler then either reports a failure and ends the process, or marks setup done and
 * launches the next screen.
 */
package de.valrovik.lib.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.handler.MainThreadExecutor;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;
import app.task.executor.MainThreadPoster;
import app.update.entry.Payload;

import de.valrovik.lib.MapFileManager;
import de.valrovik.lib.MapLoadException;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.app.InstallManager;
import de.valrovik.lib.permission.Permission;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.DatasetSourceDialog;
import de.valrovik.lib.ui.PageProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipException;

/**
 * Acts as both the storage permission callback and the dataset source dialog listener, so
 * permission results and source choices feed the setup flow.
 */
public class SplashActivity extends BaseActivity
        implements Permission.Callback, DatasetSourceDialog.DatasetSourceDialogListener {

    /**
     * May be null or have no pages; in both cases the intro is skipped even if it was never
     * completed.
     */
    @Nullable
    PageProvider introSlides;
    private View progressContainer;
    private TextView progressLabel;
    private ProgressBar progressBar;
    /**
     * Replaced with a copy in onStart because an AsyncTask instance can be executed only once; the
     * copy keeps the tick count and state bits.
     */
    private SetupTask setupTask;
    /**
     * Reused from the fragment manager when a dialog tagged "SourceSelector" already exists, so a
     * recreated activity keeps the dialog that was shown.
     */
    private DatasetSourceDialog sourceSelector;

    /**
     * Performs further initialization and starts the next activity.
     */
    private void launchNextScreen() {
        // Settings are loaded before the last track is restored and applied after it; the activity
        // finishes before starting the next one, so it does not remain in the back stack.
        final AppComponents app = getAppComponent();

        app.getMapFileManager().migrateStoredKey();
        app.getSettingsStore().load();
        app.getTrackManager().restoreLastTrack();
        app.getSettingsStore().apply();
        Class<?> nextClass = NavActivity.class;

        // The intro is chosen only when the intro-done flag in the package-named private
        // preferences is false and there is at least one slide; for example, a false flag with 0
        // pages still goes to NavActivity.
        final SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (!preferences.getBoolean(getString(StringResources.keyIntroDone), false) &&
                introSlides != null && introSlides.getPageCount() > 0) {
            nextClass = IntroActivity.class;
        }

        finish();
        startActivity(new Intent(this, nextClass));
    }

    /**
     * Returns the list of dataset sources sorted by origin (network first, then file), then by
     * decreasing size, then by decreasing offset and finally by ascending path.
     *
     * @return  The dataset sources.
     */
    private List<Payload> getSortedSources() {
        // The list returned by the install manager is sorted in place and the same list object is
        // returned.
        final List<Payload>  sources = AppHolders.getLifecycleHolder().getInstallManager().getItems();

        Collections.sort(sources, new Comparator<Payload>() {
            @Override
            public int compare(Payload first, Payload second) {
                final Payload.Origin firstOrigin = first.getOrigin();
                final Payload.Origin secondOrigin = second.getOrigin();

                // Network sources come before all others, then File sources. Two different origins
                // that are neither of these fall through to the later keys. Example: File against
                // Network returns 1, which puts the network source first.
                if (firstOrigin != secondOrigin) {
                    if (firstOrigin == Payload.Origin.Network) {
                        return -1;
                    }

                    if (secondOrigin == Payload.Origin.Network) {
                        return 1;
                    }

                    if (firstOrigin == Payload.Origin.File) {
                        return -1;
                    }

                    if (secondOrigin == Payload.Origin.File) {
                        return 1;
                    }
                }

                // When the origins are equal, the newest last-modified time comes first, then the
                // largest length, then ascending path order. Comparing with > instead of
                // subtracting keeps large long values from overflowing an int result.
                long firstModified = first.getLastModified();
                long secondModified = second.getLastModified();

                if (firstModified != secondModified) {
                    return firstModified > secondModified ? -1 : 1;
                }

                final long firstLength = first.getLength();
                final long secondLength = second.getLength();

                if (firstLength != secondLength) {
                    return firstLength > secondLength ? -1 : 1;
                }

                return first.getPath().compareTo(second.getPath());
            }
        });

        return sources;
    }

    /**
     * Hides the progress indicator.
     */
    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Labels the bar for font or dataset work, choosing install or uninstall text by the
     * installing flag; any other phase hides the label. The bar is reset to indeterminate at 0
     * until the first percentage arrives.
     */
    private void showInstallProgress(InstallManager.ItemType phase, boolean installing) {
        if (phase == InstallManager.ItemType.FONT) {
            progressLabel.setText(installing ? StringResources.installFont : StringResources.uninstallFont);
            progressLabel.setVisibility(View.VISIBLE);
        } else if (phase == InstallManager.ItemType.DATASET) {
            progressLabel.setText(installing ? StringResources.installDatasetInternal : StringResources.uninstallDatasetInternal);
            progressLabel.setVisibility(View.VISIBLE);
        } else {
            progressLabel.setVisibility(View.GONE);
        }

        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the progress indicator.
     *
     * @param amount    The current position of the progress indicator within the progress range in
     *                  percent.
     */
    private void updateProgress(int amount) {
        // The first percentage switches the bar from indeterminate to determinate. onCreate sets
        // the maximum to 100, so amount reads as a percent.
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }

        progressBar.setProgress(amount);

        if (!progressContainer.isShown()) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the source selector for the datasets.
     */
    private void showSourceSelector() {
        // Sources are refreshed on every call, but the dialog is shown only when it is not already
        // added, so repeated USERINTERVENTION states do not stack dialogs.
        sourceSelector.setSources(getSortedSources());
        if (!sourceSelector.isAdded()) {
            sourceSelector.show(getSupportFragmentManager(), "SourceSelector");
        }
    }

    @Override
    public void onResult(Permission storagePermission, boolean isGranted) {
        // The callback is removed first, so later results from the shared permission object no
        // longer reach this activity.
        storagePermission.removeCallback(this);

        // On API 28 or lower, a grant schedules this same intent to relaunch about one second
        // later through an RTC alarm and then exits the process. On newer versions, or on a
        // denial, setup starts right away.
        if (isGranted && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            final PendingIntent pi = PendingIntent.getActivity(this, 0,
                    getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
            System.exit(0);
        } else {
            setupTask.start();
        }
    }

    @Override
    public void onSelectionCancelled() {
        // Closing the selector without a choice cancels the install manager's work.
        AppHolders.getLifecycleHolder().getInstallManager().cancel();
    }

    @Override
    public void onAttached(DatasetSourceDialog dialog) {
        // A dialog that is attached again, for example after recreation, receives a freshly sorted
        // source list.
        dialog.setSources(getSortedSources());
    }

    @Override
    public void onSourceSelected(Payload source) {
        // The chosen source is added to the install manager's queue.
        AppHolders.getLifecycleHolder().getInstallManager().enqueue(source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHolders.getInjector().injectSplashActivity(this);

        setContentView(LayoutRes.activity_splash);

        // Once setup has completed earlier in this process, the splash moves on immediately and
        // sets up neither a SetupTask nor the progress views.
        if (AppHolders.getLifecycleHolder().isInitialized()) {
            launchNextScreen();
        } else {
            final int delay;
            final int state;

            // After recreation, the saved remaining delay and state bits are reused so the minimum
            // splash time does not restart. A fresh start waits the full 5000 ms from state 0.
            if (savedInstanceState != null) {
                delay = savedInstanceState.getInt(SetupTask.EXTRA_DELAY, SetupTask.DELAY_MILLIS);
                state = savedInstanceState.getInt(SetupTask.EXTRA_STATE, 0);
            } else {
                delay = SetupTask.DELAY_MILLIS;
                state = 0;
            }

            progressContainer = findViewById(IdRes.progBar);
            progressBar = findViewById(IdRes.progProgress);
            progressLabel = findViewById(IdRes.progKind);
            // The progress container stays hidden until an install phase or a percentage shows it.
            progressContainer.setVisibility(View.GONE);
            progressBar.setMax(100);
            progressBar.setIndeterminate(true);

            setupTask = new SetupTask(new CompletionHandler(), this, delay, state);
        }

        Fragment frag = getSupportFragmentManager().findFragmentByTag("SourceSelector");
        if (frag == null) {
            sourceSelector = new DatasetSourceDialog();
        } else {
            sourceSelector = (DatasetSourceDialog) frag;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is forwarded to the shared storage permission object, whose request this
        // activity started in onStart.
        getAppComponent().getStoragePermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only a task that has not started yet is rebuilt from the bundle; a running or finished
        // task is left as it is.
        if (savedInstanceState != null && setupTask.getStatus() == AsyncTask.Status.PENDING) {
            int delay = savedInstanceState.getInt(SetupTask.EXTRA_DELAY, SetupTask.DELAY_MILLIS);
            int state = savedInstanceState.getInt(SetupTask.EXTRA_STATE, 0);

            setupTask = new SetupTask(new CompletionHandler(), this, delay, state);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the unexpired part of the minimum delay and the state bits under the keys that
        // onCreate and onRestoreInstanceState read back.
        outState.putInt(SetupTask.EXTRA_DELAY, setupTask.getRemainingDelay());
        outState.putInt(SetupTask.EXTRA_STATE, setupTask.getState());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new copy on each start lets a task cancelled in onStop resume with its tick count and
        // state bits.
        setupTask = new SetupTask(setupTask);

        final Permission storagePermission = getAppComponent().getStoragePermission();

        // Without permission, the task waits until onResult starts it.
        if (storagePermission.isGranted(this)) {
            setupTask.start();
        } else {
            storagePermission.addCallback(this);
            storagePermission.requestPermission(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        getAppComponent().getStoragePermission().removeCallback(this);
        // SystemClock.sleep does not stop early on interruption, so the loop notices the
        // cancellation at its next 100 ms tick. onCancelled then detaches the task from the
        // install and map file managers.
        setupTask.cancel(true);
    }

    /**
     * Waits for the setup to complete while reporting its progress to the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SetupTask extends AsyncTask<Void, Integer, Void>
            implements InstallManager.StateListener,
            InstallManager.ProgressListener, MapFileManager.MapFileListener {

        /**
         * 5000 ms gives 50 ticks of 100 ms as the minimum splash time.
         */
        private static final int DELAY_MILLIS = 5000;
        private static final String EXTRA_DELAY = "remaining.delay";
        private static final String EXTRA_STATE = "state";
        /**
         * These are bit flags combined in state; advance uses them to start the install manager
         * once and the map scan once.
         */
        private static final int STATE_WAIT_FOR_MD = 0x04;
        private static final int STATE_MD_READY = 0x08;
        private static final int STATE_MD_ERROR = 0x10;
        private static final int STATE_MD_OVERRULED = 0x02;
        private static final int STATE_SCAN_STARTED = 0x01;
        private final SplashActivity activity;
        private final MainThreadPoster executor;
        private final SetupListener listener;
        private final int totalTicks;
        private final InstallManager installer;
        private final AppComponents app;
        private int state;
        private int tick;
        /**
         * finished is set by a DONE or failure install state, and interventionDone only by
         * onChanged. The background loop ends only when both are true or the error bit is set, and
         * only after at least totalTicks ticks.
         */
        private boolean finished;
        private boolean interventionDone;
        private String errorMessage;
        private InstallManager.ItemType phase;
        private boolean installing;

        /**
         * Constructs a SetupTask with a given listener for completion notification and an activity
         * for calling progress and source selection updates on the UI thread.
         *
         * @param listener      The listener
         * @param activity      The activity
         * @param remaining     The remaining delay to wait in milliseconds
         * @param state         The state to start with
         */
        public SetupTask(@NonNull SetupListener listener, @NonNull SplashActivity activity,
                         int remaining, int state) {
            this.listener = listener;
            this.installer = AppHolders.getLifecycleHolder().getInstallManager();
            this.app = AppHolders.getAppHolder();
            this.executor = MainThreadExecutor.getInstance();
            this.activity = activity;
            // one tick lasts 100 ms
            this.totalTicks = Math.max(1, remaining / 100);
            // The remaining delay becomes 100 ms ticks, with at least one: 5000 gives 50, 250
            // gives 2, and 0 or a negative value gives 1.
            this.tick = 0;
            this.state = state;
            this.finished = false;
            this.interventionDone = false;
            this.installing = true;
            // This generic failure text remains the message when a FAILED state carries a
            // throwable that none of the checks in onStateChanged match.
            this.errorMessage = activity.getString(StringResources.failureOther);
            this.phase = InstallManager.ItemType.OTHER;
        }

        /**
         * Constructs a new SetupTask based on the current state of the given SetupTask
         */
        public SetupTask(@NonNull SetupTask old) {
            this.listener = old.listener;
            this.installer = old.installer;
            this.app = old.app;
            this.executor = old.executor;
            this.activity = old.activity;
            this.totalTicks = old.totalTicks;
            // tick is copied together with totalTicks, so the new task waits only for the ticks
            // that are left.
            this.tick = old.tick;
            this.state = old.state;
            this.finished = old.finished;
            this.interventionDone = old.interventionDone;
            this.installing = old.installing;
            this.errorMessage = old.errorMessage;
            this.phase = old.phase;
        }

        private void advance() {
            // While none of wait, ready or error is set, the install manager is started once.
            // After a DONE state sets ready, the next call starts one map scan unless onChanged
            // has already overruled it. Example: state 0 becomes 0x04, DONE makes it 0x0C, and the
            // next tick makes it 0x0D.
            if ((state & (STATE_WAIT_FOR_MD + STATE_MD_READY + STATE_MD_ERROR)) == 0) {
                state |= STATE_WAIT_FOR_MD;
                installer.start();
            } else if ((state & STATE_MD_READY) != 0 && (state & (STATE_MD_OVERRULED + STATE_SCAN_STARTED)) == 0) {
                state |= STATE_SCAN_STARTED;
                app.getMapFileManager().scan();
            }
        }

        private boolean shouldContinue() {
            synchronized (this) {
                // True while setup still needs time, meaning the install has not finished or no
                // map file change has been seen, and no error bit is set.
                return (!finished || !interventionDone) && (state & STATE_MD_ERROR) == 0;
            }
        }

        private void hideProgress() {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.hideProgress();
                }
            });
        }

        private void setPhase(final InstallManager.ItemType newPhase) {
            // A post happens only when the phase changes. installing is read when the runnable
            // runs on the UI thread, not when it is posted.
            if (!phase.equals(newPhase)) {
                phase = newPhase;

                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showInstallProgress(newPhase, installing);
                    }
                });
            }
        }

        /**
         * Posts an update of the progress indicator to the UI thread.
         */
        private void reportProgress(final int amount) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.updateProgress(amount);
                }
            });
        }

        /**
         * Posts the display of the list of Payloads for the user to select to the UI thread.
         */
        private void showSourceSelector() {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.showSourceSelector();
                }
            });
        }

        @Override
        public void onChanged() {
            synchronized (this) {
                // A map file change marks the intervention as done and stops advance from starting
                // the scan afterwards.
                state |= STATE_MD_OVERRULED;
                interventionDone = true;
            }
        }

        @Override
        public void onProgress(InstallManager.ItemType type, String path, int percent) {
            // Each progress report may switch the shown phase before it posts the percentage.
            setPhase(type);
            reportProgress(percent);
        }

        @Override
        public void onFinished(InstallManager.ItemType type, String path) {
            setPhase(type);
        }

        @Override
        public void onStateChanged(InstallManager.InstallState installState, Throwable throwable) {
            // Holds the same lock as shouldContinue, so finished, state and errorMessage are read
            // together there.
            synchronized (this) {
                if (installState == InstallManager.InstallState.DONE) {
                    state |= STATE_MD_READY;
                    finished = true;
                } else if (installState == InstallManager.InstallState.FAILED) {
                    Context context = AppHolders.getAppHolder().getContext();

                    // The specific IOException subclasses are tested before IOException itself.
                    // For example, a FileNotFoundException gets its own message rather than the
                    // generic I/O one.
                    if (throwable instanceof ZipException) {
                        errorMessage = context.getString(StringResources.failureHierarchy);
                    } else if (throwable instanceof FileNotFoundException) {
                        errorMessage = context.getString(StringResources.failureFileNotFound);
                    } else if (throwable instanceof SocketException || throwable instanceof UnknownHostException) {
                        errorMessage = context.getString(StringResources.failureNetwork);
                    } else if (throwable instanceof MapLoadException) {
                        MapLoadException mle = (MapLoadException) throwable;

                        errorMessage = context.getString(StringResources.failureNoAccess, mle.getReason());
                    } else if (throwable instanceof IOException) {
                        errorMessage = context.getString(StringResources.failureIOException);
                    } else if (throwable instanceof InterruptedException) {
                        errorMessage = context.getString(StringResources.failureCancelled);
                    }

                    // Any FAILED state sets the error bit. That ends the loop once the minimum
                    // ticks have passed and makes CompletionHandler show the failure dialog.
                    state |= STATE_MD_ERROR;
                    finished = true;
                } else if (installState == InstallManager.InstallState.FAILED_NO_NETWORK) {
                    Context context = AppHolders.getAppHolder().getContext();

                    errorMessage = context.getString(StringResources.failureNoNetwork);

                    state |= STATE_MD_ERROR;
                    finished = true;
                } else if (installState == InstallManager.InstallState.INSTALLING) {
                    // INSTALLING and UNINSTALLING set the direction used for the label and reset
                    // the phase to OTHER, which hides the label only if the phase actually
                    // changed.
                    installing = true;
                    setPhase(InstallManager.ItemType.OTHER);
                } else if (installState == InstallManager.InstallState.UNINSTALLING) {
                    installing = false;
                    setPhase(InstallManager.ItemType.OTHER);
                } else if (installState == InstallManager.InstallState.RUNNING) {
                    hideProgress();
                } else if (installState == InstallManager.InstallState.USERINTERVENTION) {
                    showSourceSelector();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop runs for at least totalTicks ticks and continues until shouldContinue turns
            // false. Each tick sleeps 100 ms and publishes a progress call so that advance runs on
            // the UI thread. Cancellation is checked once per tick.
            while (shouldContinue() || tick < totalTicks) {
                if (isCancelled()) {
                    break;
                }

                SystemClock.sleep(100L);
                publishProgress(0);
                tick++;
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void start() {
            // From API 11 the task runs on the thread pool executor rather than the default serial
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                super.execute();
            }
        }

        /**
         * Returns the message describing the reason for a failed setup.
         *
         * @return  The message
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Returns the remaining delay for this AsyncTask in milliseconds.
         */
        public int getRemainingDelay() {
            // This can go negative once the loop has ticked past totalTicks while waiting for
            // setup; a negative saved delay gives a one-tick task when restored.
            return (totalTicks - tick) * 100;
        }

        /**
         * Gets the setup task state.
         *
         * @return  The state
         */
        public int getState() {
            return state;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Listeners are detached here as well as in onPostExecute, so a stopped task no longer
            // receives install and map file callbacks.
            installer.removeStateListener(this);
            installer.removeProgressListener(this);
            app.getMapFileManager().removeListener(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Listeners are attached on the UI thread before the background loop starts, and then
            // advance starts the install manager if the state allows.
            installer.addStateListener(this);
            installer.addProgressListener(this);
            app.getMapFileManager().addListener(this);
            advance();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Sends the result variant to the no-argument handler, so both cancellation paths
            // detach the listeners.
            onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Completion is reported before the listeners are detached.
            listener.onFinished();
            installer.removeStateListener(this);
            installer.removeProgressListener(this);
            app.getMapFileManager().removeListener(this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            advance();
        }

        /**
         * Callback interface for setup completion.
         */
        public interface SetupListener {
            /**
             * Called when the background task is done and the splash activity may now finish.
             */
            void onFinished();
        }
    }

    /**
     * An inner class, so it can read the activity's setupTask and call launchNextScreen.
     */
    private class CompletionHandler implements SetupTask.SetupListener {
        @Override
        public void onFinished() {
            // The error bit decides the outcome. When it is set, the dialog cannot be cancelled,
            // and its OK button finishes the activity and kills the process.
            if ((setupTask.getState() & SetupTask.STATE_MD_ERROR) != 0) {
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(StringResources.titleSetupFailed)
                        .setCancelable(false)
                        .setMessage(setupTask.getErrorMessage())
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).show();
            } else {
                // Marking setup as initialized makes later onCreate calls skip setup and go
                // straight to launchNextScreen.
                AppHolders.getLifecycleHolder().markInitialized();

                launchNextScreen();
            }
        }
    }
}
