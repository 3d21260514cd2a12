/*
 * Factory that returns the module's AppInfo, which AppModule supplies as the application itself,
 * and passes it through requireNonNullWithMessage. DaggerAppComponent wraps it in DoubleCheck.of.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;
import de.valrovik.lib.AppInfo;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppInfoProvider implements Factory<AppInfo> {
  private final AppModule module;

  public AppInfoProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public AppInfo get() {
    return Preconditions.requireNonNullWithMessage(module.provideAppInfo(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppInfo> create(AppModule module) {
    return new AppInfoProvider(module);
  }
}
