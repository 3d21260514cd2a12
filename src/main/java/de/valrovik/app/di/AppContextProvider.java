package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;
import de.valrovik.lib.AppInfo;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppContextProvider implements Factory<AppInfo> {
  private final AppModule module;

  public AppContextProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public AppInfo get() {
    return Preconditions.requireNonNullWithMessage(module.provideMapState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppInfo> create(AppModule module) {
    return new AppContextProvider(module);
  }
}
