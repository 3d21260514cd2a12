/*
 * Dagger members injector for PositionManager: injectMembers sets its coordStore field by calling
 * the provider once per injection, and rejects a null instance with NullPointerException.
 */
package de.valrovik.lib;

import dagger.MembersInjector;
import de.valrovik.domain.entity.pos.LabeledCoord;

import javax.inject.Provider;

public final class PositionManagerInjector implements MembersInjector<PositionManager> {
  private final Provider<LabeledCoord> provider;

  public PositionManagerInjector(Provider<LabeledCoord> provider) {
    this.provider = provider;
  }

  public static MembersInjector<PositionManager> create(Provider<LabeledCoord> provider) {
    return new PositionManagerInjector(provider);
  }

  @Override
  public void injectMembers(PositionManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.coordStore = provider.get();
  }
}
