/*
 * Supplies ModifyReservationViewModel objects through Dagger's Factory interface from four
 * providers: reservations, organizations, users and the Application. Storing the providers in the
 * constructor or in create resolves nothing yet. Each get() call reads every provider once, in
 * that order, and passes the results to newInstance, which calls the constructor with the same
 * parameter order.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation;

import calvidex.it.ersalute.repository.OrganizationsRepository;
import calvidex.it.ersalute.repository.ReservationsRepository;
import calvidex.it.ersalute.repository.UsersRepository;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModifyReservationViewModel_Factory implements Factory<ModifyReservationViewModel> {
  private final Provider<ReservationsRepository> reservationRepositoryProvider;

  private final Provider<OrganizationsRepository> organizationsRepositoryProvider;

  private final Provider<UsersRepository> usersRepositoryProvider;

  private final Provider<Application> applicationContextProvider;

  public ModifyReservationViewModel_Factory(
      Provider<ReservationsRepository> reservationRepositoryProvider,
      Provider<OrganizationsRepository> organizationsRepositoryProvider,
      Provider<UsersRepository> usersRepositoryProvider,
      Provider<Application> applicationContextProvider) {
    this.reservationRepositoryProvider = reservationRepositoryProvider;
    this.organizationsRepositoryProvider = organizationsRepositoryProvider;
    this.usersRepositoryProvider = usersRepositoryProvider;
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public ModifyReservationViewModel get() {
    // No instance is kept between calls, so two get() calls give two separate view models. The
    // repositories inside them are whatever the providers return on each call.
    return newInstance(reservationRepositoryProvider.get(), organizationsRepositoryProvider.get(), usersRepositoryProvider.get(), applicationContextProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the providers in the same order.
   */
  public static ModifyReservationViewModel_Factory create(
      Provider<ReservationsRepository> reservationRepositoryProvider,
      Provider<OrganizationsRepository> organizationsRepositoryProvider,
      Provider<UsersRepository> usersRepositoryProvider,
      Provider<Application> applicationContextProvider) {
    return new ModifyReservationViewModel_Factory(reservationRepositoryProvider, organizationsRepositoryProvider, usersRepositoryProvider, applicationContextProvider);
  }

  /**
   * Builds the view model from already-resolved dependencies, for callers that have the objects
   * rather than providers.
   */
  public static ModifyReservationViewModel newInstance(
      ReservationsRepository reservationRepository,
      OrganizationsRepository organizationsRepository, UsersRepository usersRepository,
      Application applicationContext) {
    return new ModifyReservationViewModel(reservationRepository, organizationsRepository, usersRepository, applicationContext);
  }
}
