/*
 * Supplies UserViewModel objects through Dagger's Factory interface from three providers: a users
 * repository, an FSE users repository and the Application. On every call, get() resolves them in
 * that order and hands them to newInstance, which passes them unchanged to the UserViewModel
 * constructor.
 */
package calvidex.it.ersalute.ui;

import calvidex.it.ersalute.repository.UsersFSERepository;
import calvidex.it.ersalute.repository.UsersRepository;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserViewModel_Factory implements Factory<UserViewModel> {
  private final Provider<UsersRepository> repositoryProvider;

  private final Provider<UsersFSERepository> fseRepositoryProvider;

  private final Provider<Application> applicationContextProvider;

  public UserViewModel_Factory(Provider<UsersRepository> repositoryProvider,
      Provider<UsersFSERepository> fseRepositoryProvider,
      Provider<Application> applicationContextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.fseRepositoryProvider = fseRepositoryProvider;
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public UserViewModel get() {
    // A new UserViewModel is built on each call, and this factory caches nothing.
    return newInstance(repositoryProvider.get(), fseRepositoryProvider.get(), applicationContextProvider.get());
  }

  public static UserViewModel_Factory create(Provider<UsersRepository> repositoryProvider,
      Provider<UsersFSERepository> fseRepositoryProvider,
      Provider<Application> applicationContextProvider) {
    return new UserViewModel_Factory(repositoryProvider, fseRepositoryProvider, applicationContextProvider);
  }

  /**
   * Can be called directly with existing objects, bypassing the stored providers.
   */
  public static UserViewModel newInstance(UsersRepository repository,
      UsersFSERepository fseRepository, Application applicationContext) {
    return new UserViewModel(repository, fseRepository, applicationContext);
  }
}
