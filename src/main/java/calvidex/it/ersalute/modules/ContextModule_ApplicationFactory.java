/*
 * Supplies the Application object by calling application() on the ContextModule held from
 * construction; get() routes through the static helper, so both entry points share one null check.
 */
package calvidex.it.ersalute.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_ApplicationFactory implements Factory<Application> {
  private final ContextModule module;

  public ContextModule_ApplicationFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return application(module);
  }

  public static ContextModule_ApplicationFactory create(ContextModule module) {
    return new ContextModule_ApplicationFactory(module);
  }

  /**
   * A null from the module is not passed on: checkNotNull throws NullPointerException carrying the
   * message instead.
   */
  public static Application application(ContextModule instance) {
    return Preconditions.checkNotNull(instance.application(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
