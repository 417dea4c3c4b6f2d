/*
 * Creates a UsersFSERepository around a UsersFSEApi fetched from the provider when get() runs.
 * newInstance calls the constructor directly, so it can be used without a provider.
 */
package calvidex.it.ersalute.repository;

import calvidex.it.ersalute.network.api.UsersFSEApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UsersFSERepository_Factory implements Factory<UsersFSERepository> {
  private final Provider<UsersFSEApi> apiProvider;

  public UsersFSERepository_Factory(Provider<UsersFSEApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public UsersFSERepository get() {
    // Each call yields a separate repository instance.
    return newInstance(apiProvider.get());
  }

  public static UsersFSERepository_Factory create(Provider<UsersFSEApi> apiProvider) {
    return new UsersFSERepository_Factory(apiProvider);
  }

  /**
   * No null check, since a constructor always returns an object.
   */
  public static UsersFSERepository newInstance(UsersFSEApi api) {
    return new UsersFSERepository(api);
  }
}
