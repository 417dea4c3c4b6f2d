/*
 * Builds an OkHttpClient by passing a logging interceptor, drawn from the injected provider, into
 * ServiceModule's static client method. The provider is read on each get() call, not at
 * construction, so the interceptor is resolved only when a client is asked for.
 */
package calvidex.it.ersalute.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class ServiceModule_ClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  public ServiceModule_ClientFactory(
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    this.loggingInterceptorProvider = loggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Each call fetches an interceptor and asks the module for a client; nothing is cached here.
    return client(loggingInterceptorProvider.get());
  }

  public static ServiceModule_ClientFactory create(
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    return new ServiceModule_ClientFactory(loggingInterceptorProvider);
  }

  /**
   * Throws NullPointerException with the message if ServiceModule.client returns null.
   */
  public static OkHttpClient client(HttpLoggingInterceptor loggingInterceptor) {
    return Preconditions.checkNotNull(ServiceModule.client(loggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
