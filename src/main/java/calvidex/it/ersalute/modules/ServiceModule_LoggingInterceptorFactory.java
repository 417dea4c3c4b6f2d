/*
 * Supplies the HttpLoggingInterceptor from ServiceModule's static loggingInterceptor method; it
 * needs no inputs, so create() reuses one shared factory.
 */
package calvidex.it.ersalute.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class ServiceModule_LoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  /**
   * Holds no state, so one instance serves every caller.
   */
  private static final ServiceModule_LoggingInterceptorFactory INSTANCE = new ServiceModule_LoggingInterceptorFactory();

  @Override
  public HttpLoggingInterceptor get() {
    return loggingInterceptor();
  }

  public static ServiceModule_LoggingInterceptorFactory create() {
    return INSTANCE;
  }

  /**
   * Each call asks the module again; a null result throws NullPointerException with this message.
   */
  public static HttpLoggingInterceptor loggingInterceptor() {
    return Preconditions.checkNotNull(ServiceModule.loggingInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
