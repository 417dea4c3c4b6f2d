/*
 * Hands out the Gson from ServiceModule's static gSon method; with no dependencies, one shared
 * factory instance is enough.
 */
package calvidex.it.ersalute.modules;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceModule_GSonFactory implements Factory<Gson> {
  /**
   * Stateless, so create() always returns this one object.
   */
  private static final ServiceModule_GSonFactory INSTANCE = new ServiceModule_GSonFactory();

  @Override
  public Gson get() {
    return gSon();
  }

  public static ServiceModule_GSonFactory create() {
    return INSTANCE;
  }

  /**
   * Throws NullPointerException if the module yields null Gson.
   */
  public static Gson gSon() {
    return Preconditions.checkNotNull(ServiceModule.gSon(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
