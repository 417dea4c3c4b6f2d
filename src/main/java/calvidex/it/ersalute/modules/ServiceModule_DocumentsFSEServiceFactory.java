/*
 * Produces the DocumentsFSEApi by handing a Retrofit instance, taken from the provider when get()
 * runs, to ServiceModule's static documentsFSEService method. The static helper lets callers that
 * already hold a Retrofit skip the provider but keep the null check.
 */
package calvidex.it.ersalute.modules;

import calvidex.it.ersalute.network.api.DocumentsFSEApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_DocumentsFSEServiceFactory implements Factory<DocumentsFSEApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_DocumentsFSEServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DocumentsFSEApi get() {
    // Retrofit is fetched on each call, so the provider's own scoping decides whether instances
    // are shared.
    return documentsFSEService(retrofitProvider.get());
  }

  public static ServiceModule_DocumentsFSEServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_DocumentsFSEServiceFactory(retrofitProvider);
  }

  /**
   * A null service from the module becomes a NullPointerException with this message.
   */
  public static DocumentsFSEApi documentsFSEService(Retrofit retrofit) {
    return Preconditions.checkNotNull(ServiceModule.documentsFSEService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
