/*
 * Produces the UsersFSEApi by passing a Retrofit instance, drawn from the provider when get()
 * runs, to ServiceModule's static userFSEService method. The static helper takes a Retrofit
 * directly and keeps the same null check.
 */
package calvidex.it.ersalute.modules;

import calvidex.it.ersalute.network.api.UsersFSEApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_UserFSEServiceFactory implements Factory<UsersFSEApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_UserFSEServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UsersFSEApi get() {
    // The provider is queried on each call rather than at construction.
    return userFSEService(retrofitProvider.get());
  }

  public static ServiceModule_UserFSEServiceFactory create(Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_UserFSEServiceFactory(retrofitProvider);
  }

  /**
   * Throws NullPointerException with this message if the module returns null.
   */
  public static UsersFSEApi userFSEService(Retrofit retrofit) {
    return Preconditions.checkNotNull(ServiceModule.userFSEService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
