/*
 * Factory exposing AppModule.isDarkMode() as a Boolean; the primitive is autoboxed, so the null
 * check never sees null. Read by the settings activity and update preference injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class IsDarkModeModule implements Factory<Boolean> {
  private final AppModule module;

  public IsDarkModeModule(AppModule module) {
    this.module = module;
  }

  @Override
  public Boolean get() {
    return Preconditions.requireNonNullWithMessage(module.isDarkMode(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Boolean> create(AppModule module) {
    return new IsDarkModeModule(module);
  }
}
