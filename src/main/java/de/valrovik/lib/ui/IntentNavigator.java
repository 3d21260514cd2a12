/*
 * Turns URIs reported through UriListenerRelay.UriListener into navigation. Each callback wraps
 * the URI in an Intent, puts that Intent and a map command on an ActionMap direction, and
 * navigates the nav host's controller with it. Audio URIs get the custom PLAY_AUDIO action with
 * command 5. Phone, email and web URIs get the standard dial, send-to and view actions with
 * command 1.
 */
package de.valrovik.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.nav.AppNavDirections;
import app.nav.IdRes;

public class IntentNavigator implements UriListenerRelay.UriListener {
    private final NavController navController;

    public IntentNavigator(Activity parent) {
        // The controller is looked up once, so the parent's layout must already contain the nav
        // host view when this navigator is built.
        this.navController = Navigation.findNavController(parent, IdRes.nav_host_fragment);
    }

    @Override
    public void onAudioUri(Uri uri) {
        Intent intent = new Intent("de.valrovik.ui.PLAY_AUDIO", uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(5);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onPhoneUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onEmailUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onWebUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }
}
