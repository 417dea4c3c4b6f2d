/*
 * Creates a UsersRepository around a UsersApi fetched from the provider when get() runs.
 * newInstance calls the constructor directly, so it can be used without a provider.
 */
package calvidex.it.ersalute.repository;

import calvidex.it.ersalute.network.api.UsersApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UsersRepository_Factory implements Factory<UsersRepository> {
  private final Provider<UsersApi> apiProvider;

  public UsersRepository_Factory(Provider<UsersApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public UsersRepository get() {
    // The api is fetched and a new repository built on every call.
    return newInstance(apiProvider.get());
  }

  public static UsersRepository_Factory create(Provider<UsersApi> apiProvider) {
    return new UsersRepository_Factory(apiProvider);
  }

  /**
   * The constructor's result is never null.
   */
  public static UsersRepository newInstance(UsersApi api) {
    return new UsersRepository(api);
  }
}
