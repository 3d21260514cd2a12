package de.valrovik.lib.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.nav.StringResources;

import java.util.HashSet;
import java.util.Set;

/**
 * This class may not be thread safe. Workflow is a little complicated:<ul>
 * <li>features are created, activities are not</li>
 * <li>feature asks for permission</li>
 * <li>callbacks are registered</li>
 * <li>activity starts, UI forwards to requester</li>
 * <li>activity finishes, callbacks are removed</li>
 * </ul>
 *
 * So each feature is associated with a requester, and each requester is associated with a
 * permission.
 */
public class PermissionRequester implements Permission {

    static int requestCodeCounter = 1;

    final static Object callbacksLock = new Object();
    final static Object creationLock = new Object();

    final Set<Callback> callbacks = new HashSet<>();
    final String permission;
    final int messageId;
    final int requestCode;

    /**
     * Constructor, private to allocate request codes
     *
     * @param permission of interest
     */
    private PermissionRequester(final String permission, final int id, final int requestCode) {
        this.permission = permission;
        this.messageId = id;
        this.requestCode = requestCode;
    }

    public static Permission create(final String permission, final int id) {
        synchronized (creationLock) {
            // Pre-incremented under creationLock, so the first requester gets code 2 and each
            // later one a distinct code.
            final int rc = ++requestCodeCounter;
            return new PermissionRequester(permission, id, rc);
        }
    }

    private void requestPermissions(final Activity activity, final String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private void notifyCallbacks(final boolean success) {
        synchronized (callbacksLock) {
            // Callbacks run on the calling thread while callbacksLock is held.
            for (final Callback callback : callbacks) {
                callback.onResult(this, success);
            }
        }
    }

    @Override
    public void requestPermission(final Activity activity) {
        // Without an activity nothing is requested and no callback fires.
        if (activity == null) {
            return;
        }
        // An already granted permission triggers neither a request nor a callback.
        if (!isGranted(activity)) {
            // When a rationale is due, the message is shown first and the request only follows OK;
            // Cancel leaves callbacks unnotified.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission)) {
                final AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                ab.setTitle(StringResources.titleRationale);
                ab.setMessage(messageId);
                ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        requestPermissions(activity, permission);
                    }
                });
                ab.setNegativeButton(
                        android.R.string.cancel,
                        null);
                ab.create().show();
            } else {
                requestPermissions(activity, permission);
            }
        }
    }

    @Override
    public void removeCallback(final Callback callback) {
        synchronized (callbacksLock) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Results carrying another requester's code are ignored, so a result forwarded to all
        // requesters reaches only the one that asked.
        if (requestCode == this.requestCode) {
            // An empty permissions array is reported to callbacks as a denial.
            if (permissions.length == 0) {
                // the request was cancelled: nothing was granted
                notifyCallbacks(false);
            }
            // grantResults is parallel to permissions, so the result is taken from the index whose
            // name matches.
            for (int i = 0; i < permissions.length; i++) {
                if (permission.equals(permissions[i])) {
                    notifyCallbacks(grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
                }
            }

        }
    }

    @Override
    public void addCallback(final Callback callback) {
        synchronized (callbacksLock) {
            callbacks.add(callback);
        }
    }

    @Override
    public boolean isGranted(final Context context) {
        return ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission unless it is granted (the system leads to the
     * location "all the time" from there).
     */
    @Override
    public void showLocationSettings(final Activity activity) {
        // Uses the same request code as requestPermission, so the result reaches the same
        // callbacks.
        if (!isGranted(activity)) {
            requestPermissions(activity, permission);
        }
    }
}
