/*
 * Factory returning the module's page provider with no null check, so a null would pass straight
 * to the intro and splash injectors. Each get() yields a new adapter, since the factory is not
 * wrapped in DoubleCheck.
 */
package de.valrovik.app.di;

import androidx.annotation.Nullable;

import dagger.internal.Factory;
import de.valrovik.lib.ui.PageProvider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class PageProviderProvider implements Factory<PageProvider> {
  private final AppModule module;

  public PageProviderProvider(AppModule module) {
    this.module = module;
  }

  @Override
  @Nullable
  public PageProvider get() {
    return module.providePageProvider();
  }

  public static Factory<PageProvider> create(AppModule module) {
    return new PageProviderProvider(module);
  }
}
