/*
 * Supplies UIViewModel objects through Dagger's Factory interface, using six providers, one for
 * each constructor dependency. The constructor and create only store the providers, so building
 * the factory resolves nothing. get() asks each provider for a value in the order organizations,
 * reservations, users, FSE documents, FSE users, application. It passes them to newInstance, which
 * calls the UIViewModel constructor with the same order.
 */
package calvidex.it.ersalute.ui;

import calvidex.it.ersalute.repository.DocumentsFSERepository;
import calvidex.it.ersalute.repository.OrganizationsRepository;
import calvidex.it.ersalute.repository.ReservationsRepository;
import calvidex.it.ersalute.repository.UsersFSERepository;
import calvidex.it.ersalute.repository.UsersRepository;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UIViewModel_Factory implements Factory<UIViewModel> {
  private final Provider<OrganizationsRepository> organizationsRepositoryProvider;

  private final Provider<ReservationsRepository> reservationsRepositoryProvider;

  private final Provider<UsersRepository> usersRepositoryProvider;

  private final Provider<DocumentsFSERepository> documentsFSERepositoryProvider;

  private final Provider<UsersFSERepository> usersFSERepositoryProvider;

  private final Provider<Application> applicationContextProvider;

  public UIViewModel_Factory(Provider<OrganizationsRepository> organizationsRepositoryProvider,
      Provider<ReservationsRepository> reservationsRepositoryProvider,
      Provider<UsersRepository> usersRepositoryProvider,
      Provider<DocumentsFSERepository> documentsFSERepositoryProvider,
      Provider<UsersFSERepository> usersFSERepositoryProvider,
      Provider<Application> applicationContextProvider) {
    this.organizationsRepositoryProvider = organizationsRepositoryProvider;
    this.reservationsRepositoryProvider = reservationsRepositoryProvider;
    this.usersRepositoryProvider = usersRepositoryProvider;
    this.documentsFSERepositoryProvider = documentsFSERepositoryProvider;
    this.usersFSERepositoryProvider = usersFSERepositoryProvider;
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public UIViewModel get() {
    // Each call asks every provider again and constructs a new UIViewModel. Whether repositories
    // are shared between view models depends on what the providers return, not on this factory.
    // The arguments are positional, so their order here must match newInstance's parameter list.
    return newInstance(organizationsRepositoryProvider.get(), reservationsRepositoryProvider.get(), usersRepositoryProvider.get(), documentsFSERepositoryProvider.get(), usersFSERepositoryProvider.get(), applicationContextProvider.get());
  }

  /**
   * Static entry point that does the same as the public constructor and keeps the provider order
   * unchanged.
   */
  public static UIViewModel_Factory create(
      Provider<OrganizationsRepository> organizationsRepositoryProvider,
      Provider<ReservationsRepository> reservationsRepositoryProvider,
      Provider<UsersRepository> usersRepositoryProvider,
      Provider<DocumentsFSERepository> documentsFSERepositoryProvider,
      Provider<UsersFSERepository> usersFSERepositoryProvider,
      Provider<Application> applicationContextProvider) {
    return new UIViewModel_Factory(organizationsRepositoryProvider, reservationsRepositoryProvider, usersRepositoryProvider, documentsFSERepositoryProvider, usersFSERepositoryProvider, applicationContextProvider);
  }

  /**
   * Usable without providers, for example with ready-made repositories in a test, since it only
   * forwards its six arguments to the constructor.
   */
  public static UIViewModel newInstance(OrganizationsRepository organizationsRepository,
      ReservationsRepository reservationsRepository, UsersRepository usersRepository,
      DocumentsFSERepository documentsFSERepository, UsersFSERepository usersFSERepository,
      Application applicationContext) {
    return new UIViewModel(organizationsRepository, reservationsRepository, usersRepository, documentsFSERepository, usersFSERepository, applicationContext);
  }
}
