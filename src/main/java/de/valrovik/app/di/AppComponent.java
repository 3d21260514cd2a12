/*
 * Extends the library component with a factory that ValroVikApp.createAppComponent calls to build
 * the generated component from an AppModule wrapping the application.
 */
package de.valrovik.app.di;

import de.valrovik.app.ValroVikApp;

public interface AppComponent extends de.valrovik.lib.app.AppComponent {

    final class AppComponentFactory {
        public static de.valrovik.lib.app.AppComponent create(ValroVikApp app) {
            DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
            // Must be set before build(), which throws IllegalStateException otherwise.
            builder.appModule(new AppModule(app));
            return builder.build();
        }
    }
}
