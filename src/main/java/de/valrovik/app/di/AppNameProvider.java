/*
 * Factory that calls provideAppName on each get() and checks the result with
 * requireNonNullWithMessage. The component gives the same instance to both the info fragment and
 * build version injectors.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppNameProvider implements Factory<String> {
  private final AppModule module;

  public AppNameProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return Preconditions.requireNonNullWithMessage(module.provideAppName(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<String> create(AppModule module) {
    return new AppNameProvider(module);
  }
}
