/*
 * Creates an OrganizationsRepository around an OrganizationApi fetched from the provider when
 * get() runs. newInstance calls the constructor directly, so it can be used without a provider.
 */
package calvidex.it.ersalute.repository;

import calvidex.it.ersalute.network.api.OrganizationApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizationsRepository_Factory implements Factory<OrganizationsRepository> {
  private final Provider<OrganizationApi> apiProvider;

  public OrganizationsRepository_Factory(Provider<OrganizationApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public OrganizationsRepository get() {
    // Each call yields a new repository and a fresh api lookup.
    return newInstance(apiProvider.get());
  }

  public static OrganizationsRepository_Factory create(Provider<OrganizationApi> apiProvider) {
    return new OrganizationsRepository_Factory(apiProvider);
  }

  /**
   * A constructor result cannot be null, so no check is applied.
   */
  public static OrganizationsRepository newInstance(OrganizationApi api) {
    return new OrganizationsRepository(api);
  }
}
