/*
 * Holds this app's fixed configuration for the dependency component: the application object, app
 * name, intro page provider, start position and a set of feature flags. Each method is read
 * through its own factory class in this package. Every flag method returns a constant, so none
 * depends on runtime state.
 */
package de.valrovik.app.di;

import androidx.annotation.Nullable;

import de.valrovik.app.ValroVikApp;
import de.valrovik.app.intro.IntroPagerAdapter;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.pos.LabeledCoord;
import de.valrovik.lib.AppInfo;
import de.valrovik.lib.ui.PageProvider;

@SuppressWarnings("unused")
public class AppModule {
    private final ValroVikApp app;
    /**
     * Static, so every LabeledCoord that provideStartPosition builds wraps this same instance.
     */
    private static final DirectedCoord startPosition = new DirectedCoord(52.14026, 10.96577, 0.0);

    public AppModule(ValroVikApp app) {
        this.app = app;
    }

    @Nullable
    PageProvider providePageProvider() {
        return new IntroPagerAdapter();
    }

    boolean isDebugBuild() {
        return true;
    }

    String provideAppName() {
        return "LappwaldBikeRN";
    }

    /**
     * Returns the application itself, which serves as the AppInfo.
     */
    AppInfo provideAppInfo() {
        return app;
    }

    boolean isTracking() {
        return true;
    }

    boolean isNavigationEnabled() {
        return true;
    }

    boolean isFirstStart() {
        return false;
    }

    boolean isMapLoaded() {
        return true;
    }

    boolean isOffline() {
        return true;
    }

    /**
     * Builds a new LabeledCoord on each call, though the component wraps its factory in
     * DoubleCheck.of.
     */
    LabeledCoord provideStartPosition() {
        return new LabeledCoord(startPosition, "Burgplatz Sch\u00f6ningen");
    }

    boolean isPremium() {
        return true;
    }

    boolean isDarkMode() {
        return true;
    }

    boolean isLocationEnabled() {
        return true;
    }
}
