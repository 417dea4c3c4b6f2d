/*
 * Produces the UsersApi by passing a Retrofit instance, drawn from the provider when get() runs,
 * to ServiceModule's static userService method. The static helper takes a Retrofit directly and
 * keeps the same null check.
 */
package calvidex.it.ersalute.modules;

import calvidex.it.ersalute.network.api.UsersApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_UserServiceFactory implements Factory<UsersApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_UserServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UsersApi get() {
    // Retrofit is resolved only when a UsersApi is requested.
    return userService(retrofitProvider.get());
  }

  public static ServiceModule_UserServiceFactory create(Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_UserServiceFactory(retrofitProvider);
  }

  /**
   * A null service from the module throws NullPointerException.
   */
  public static UsersApi userService(Retrofit retrofit) {
    return Preconditions.checkNotNull(ServiceModule.userService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
