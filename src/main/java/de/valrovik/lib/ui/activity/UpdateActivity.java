package de.valrovik.lib.ui.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.nav.DrawableRes;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.MenuIds;
import app.nav.StringResources;
import app.update.status.Progress;
import app.update.status.Status;

import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.SettingsStore;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.BaseActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The update screen: the state of the app and map updates, the check for
 * updates and the download of an available one. Its static helpers post the
 * update notification (whose tap opens this screen) and the network toasts.
 */
public class UpdateActivity extends BaseActivity
        implements SettingsStore.StatusListener, View.OnClickListener {

    private static final int NOTIFICATION_ID = 2;

    private SettingsStore settingsStore;
    private TextView appState;
    private TextView mapState;
    private Button appInstall;
    private Button mapInstall;

    private static Context getContext() {
        return AppHolders.getAppHolder().getContext();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void showToast(int text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the update notification, which opens the update screen.
     * @param text the notification text
     * @param count the number of available updates
     */
    private static void showNotification(String text, int count) {
        Context context = getContext();
        Intent intent = new Intent(context, UpdateActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        getNotificationManager().notify(NOTIFICATION_ID,
                AppHolders.getAppHolder().getNotificationChannels().createBuilder(context, "channel_update")
                        .setSmallIcon(DrawableRes.ic_app)
                        .setContentTitle(context.getString(StringResources.titleUpdateNotification))
                        .setContentText(text)
                        .setNumber(count)
                        .setContentIntent(contentIntent)
                        .build());
    }

    public static void showNetworkErrorToast() {
        showToast(StringResources.notifyNetworkError);
    }

    public static void showNoNetworkToast() {
        showToast(StringResources.notifyNoNetwork);
    }

    public static void cancelNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Announces one available update.
     * @param module the update module (1 = app, 2 = map)
     */
    public static void notifyUpdate(int module) {
        int text = (module == 1) ? StringResources.notifyUpdateApp : StringResources.notifyUpdateMap;
        showNotification(getContext().getString(text), 1);
    }

    /**
     * Announces several available updates.
     * @param count the number of available updates
     */
    public static void notifyUpdateMany(int count) {
        showNotification(getContext().getString(StringResources.notifyUpdateMany, count), count);
    }

    /**
     * @return the label of an update state.
     */
    private int getStateText(Status status, Progress info) {
        switch (status.getState()) {
            case UpdateAvailable:
                return StringResources.updateAvailYes;
            case Downloading:
                return StringResources.updateDownloading;
            case Downloaded:
            case Verifying:
                return StringResources.updateVerifying;
            case Verified:
                return StringResources.updateVerified;
            case Installing:
                return StringResources.updateInstalling;
            case DownloadFailure:
            case VerificationFailure:
                return StringResources.updateFailDownload;
            case DownloadCancelled:
                return StringResources.updateCancelDownload;
            case InstallationFailure:
                return StringResources.updateFailInstall;
            case InstallationCancelled:
                return StringResources.updateCancelInstall;
            default:
                return (info != null && info.isCountKnown())
                        ? StringResources.updateAvailNo : StringResources.updateAvailUnknown;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_update);
        setSupportActionBar(findViewById(IdRes.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(StringResources.prefHeaderUpdate);

        appState = findViewById(IdRes.updateApp);
        mapState = findViewById(IdRes.updateMap);
        appInstall = findViewById(IdRes.installApp);
        mapInstall = findViewById(IdRes.installMap);
        appInstall.setOnClickListener(this);
        mapInstall.setOnClickListener(this);

        settingsStore = getAppComponent().getSettingsStore();
        cancelNotification();
        if (savedInstanceState == null) {
            settingsStore.checkNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        settingsStore.addStatusListener(this);
    }

    @Override
    protected void onStop() {
        settingsStore.removeStatusListener(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.updateNow) {
            settingsStore.checkNow();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        settingsStore.requestDownload(view == appInstall ? 1 : 2);
    }

    @Override
    public void onStatus(int module, Status status) {
        Progress info = settingsStore.getUpdateInfo(module);
        Locale locale = getResources().getConfiguration().locale;
        StringBuilder text = new StringBuilder()
                .append(getString(module == 1 ? StringResources.updateTypeApp : StringResources.updateTypeMap))
                .append(": ")
                .append(getString(getStateText(status, info)));

        if (info != null && info.isCountKnown()) {
            text.append('\n').append(getString(StringResources.labelLastChecked)).append(' ')
                    .append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                            .format(new Date(info.getDone())));
        }
        if (info != null && info.isTotalKnown()) {
            text.append('\n').append(getString(StringResources.labelDownloadSize)).append(' ')
                    .append(FormatUtils.formatFileSize(info.getTotal(), locale));
        }
        (module == 1 ? appState : mapState).setText(text);
        (module == 1 ? appInstall : mapInstall).setVisibility(
                status.getState() == Status.State.UpdateAvailable ? View.VISIBLE : View.GONE);
    }
}
