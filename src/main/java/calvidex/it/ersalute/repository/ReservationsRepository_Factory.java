/*
 * Creates a ReservationsRepository around a ReservationsApi fetched from the provider when get()
 * runs. newInstance calls the constructor directly, so it can be used without a provider.
 */
package calvidex.it.ersalute.repository;

import calvidex.it.ersalute.network.api.ReservationsApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReservationsRepository_Factory implements Factory<ReservationsRepository> {
  private final Provider<ReservationsApi> apiProvider;

  public ReservationsRepository_Factory(Provider<ReservationsApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReservationsRepository get() {
    // Each call builds a new repository; nothing is cached here.
    return newInstance(apiProvider.get());
  }

  public static ReservationsRepository_Factory create(Provider<ReservationsApi> apiProvider) {
    return new ReservationsRepository_Factory(apiProvider);
  }

  /**
   * Plain constructor call; its result cannot be null.
   */
  public static ReservationsRepository newInstance(ReservationsApi api) {
    return new ReservationsRepository(api);
  }
}
