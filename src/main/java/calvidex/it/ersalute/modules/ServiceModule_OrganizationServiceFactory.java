/*
 * Produces the OrganizationApi by passing a Retrofit instance, obtained from the provider when
 * get() runs, to ServiceModule's static organizationService method. The static helper takes an
 * explicit Retrofit, so it can be called without a provider and still applies the same null check.
 */
package calvidex.it.ersalute.modules;

import calvidex.it.ersalute.network.api.OrganizationApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_OrganizationServiceFactory implements Factory<OrganizationApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_OrganizationServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public OrganizationApi get() {
    // The provider is read at call time, not in the constructor.
    return organizationService(retrofitProvider.get());
  }

  public static ServiceModule_OrganizationServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_OrganizationServiceFactory(retrofitProvider);
  }

  /**
   * Throws NullPointerException with this message if the module returns null.
   */
  public static OrganizationApi organizationService(Retrofit retrofit) {
    return Preconditions.checkNotNull(ServiceModule.organizationService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
