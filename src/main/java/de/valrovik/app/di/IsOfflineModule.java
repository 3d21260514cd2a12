/*
 * Factory exposing AppModule.isOffline() as a Boolean; the autoboxed primitive can never be null.
 * Read by the map, place info, search result and help injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IsOfflineModule implements Factory<Boolean> {
  private final AppModule module;

  public IsOfflineModule(AppModule module) {
    this.module = module;
  }

  @Override
  public Boolean get() {
    return Preconditions.requireNonNullWithMessage(module.isOffline(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Boolean> create(AppModule module) {
    return new IsOfflineModule(module);
  }
}
