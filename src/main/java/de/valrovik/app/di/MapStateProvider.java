package de.valrovik.app.di;

import androidx.annotation.Nullable;

import dagger.internal.Factory;
import de.valrovik.lib.ui.PageProvider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class MapStateProvider implements Factory<PageProvider> {
  private final AppModule module;

  public MapStateProvider(AppModule module) {
    this.module = module;
  }

  @Override
  @Nullable
  public PageProvider get() {
    return module.provideMapFragmentHelper();
  }

  public static Factory<PageProvider> create(AppModule module) {
    return new MapStateProvider(module);
  }
}
