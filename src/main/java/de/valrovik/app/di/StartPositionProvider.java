/*
 * Factory returning the module's labelled start position and passing it through
 * requireNonNullWithMessage. The component wraps it in DoubleCheck.of and hands it only to the
 * PositionManager injector.
 */
package de.valrovik.app.di;

import dagger.internal.Factory;
import app.di.Preconditions;
import de.valrovik.domain.entity.pos.LabeledCoord;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class StartPositionProvider implements Factory<LabeledCoord> {
  private final AppModule module;

  public StartPositionProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public LabeledCoord get() {
    return Preconditions.requireNonNullWithMessage(module.provideStartPosition(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LabeledCoord> create(AppModule module) {
    return new StartPositionProvider(module);
  }
}
