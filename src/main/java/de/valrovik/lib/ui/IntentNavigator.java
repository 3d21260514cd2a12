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
        this.navController = Navigation.findNavController(parent, IdRes.nav_host_fragment);
    }

    @Override
    public void onUriClick(Uri uri) {
        Intent intent = new Intent("de.valrovik.ui.PLAY_AUDIO", uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(5);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onUriLongClick(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onUriDrag(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }

    @Override
    public void onUriDismiss(Uri touchUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, touchUri);
        AppNavDirections.ActionMap action = AppNavDirections.actionMap();
        action.setMapCommand(1);
        action.setIntent(intent);
        navController.navigate(action);
    }
}
