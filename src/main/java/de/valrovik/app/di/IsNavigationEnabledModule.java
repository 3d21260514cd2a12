/*
 * Factory exposing AppModule.isNavigationEnabled() as a Boolean; the autoboxed primitive can never
 * be null here. Read by the navigation activity and help injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class IsNavigationEnabledModule implements Factory<Boolean> {
  private final AppModule module;

  public IsNavigationEnabledModule(AppModule module) {
    this.module = module;
  }

  @Override
  public Boolean get() {
    return Preconditions.requireNonNullWithMessage(module.isNavigationEnabled(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Boolean> create(AppModule module) {
    return new IsNavigationEnabledModule(module);
  }
}
