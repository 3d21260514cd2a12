/*
 * Factory exposing AppModule.isLocationEnabled() as a Boolean; the autoboxed primitive can never
 * be null. Only the navigation activity injector reads it.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IsLocationEnabledModule implements Factory<Boolean> {
  private final AppModule module;

  public IsLocationEnabledModule(AppModule module) {
    this.module = module;
  }

  @Override
  public Boolean get() {
    return Preconditions.requireNonNullWithMessage(module.isLocationEnabled(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Boolean> create(AppModule module) {
    return new IsLocationEnabledModule(module);
  }
}
