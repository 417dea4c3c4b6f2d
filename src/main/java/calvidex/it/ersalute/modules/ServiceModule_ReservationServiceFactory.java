/*
 * Produces the ReservationsApi by passing a Retrofit instance, obtained from the provider when
 * get() runs, to ServiceModule's static reservationService method. The static helper accepts a
 * Retrofit directly, so it can be called without a provider but still applies the null check.
 */
package calvidex.it.ersalute.modules;

import calvidex.it.ersalute.network.api.ReservationsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_ReservationServiceFactory implements Factory<ReservationsApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_ReservationServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ReservationsApi get() {
    // Retrofit is resolved lazily, at each call.
    return reservationService(retrofitProvider.get());
  }

  public static ServiceModule_ReservationServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_ReservationServiceFactory(retrofitProvider);
  }

  /**
   * A null from the module throws NullPointerException with this message.
   */
  public static ReservationsApi reservationService(Retrofit retrofit) {
    return Preconditions.checkNotNull(ServiceModule.reservationService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
