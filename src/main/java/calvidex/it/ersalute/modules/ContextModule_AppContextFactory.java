/*
 * Supplies the app's Context by calling appContext() on the ContextModule held from construction;
 * get() and the static helper share one path, so both apply the same null check.
 */
package calvidex.it.ersalute.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_AppContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_AppContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return appContext(module);
  }

  public static ContextModule_AppContextFactory create(ContextModule module) {
    return new ContextModule_AppContextFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws NullPointerException with this message when the module
   * returns null.
   */
  public static Context appContext(ContextModule instance) {
    return Preconditions.checkNotNull(instance.appContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
