/*
 * Supplies SerologicalTestViewModel objects through Dagger's Factory interface. get() reads the
 * Application from the stored provider and passes it to newInstance, which calls the constructor.
 */
package calvidex.it.ersalute.ui.monitoring;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SerologicalTestViewModel_Factory implements Factory<SerologicalTestViewModel> {
  private final Provider<Application> applicationContextProvider;

  public SerologicalTestViewModel_Factory(Provider<Application> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public SerologicalTestViewModel get() {
    return newInstance(applicationContextProvider.get());
  }

  public static SerologicalTestViewModel_Factory create(
      Provider<Application> applicationContextProvider) {
    return new SerologicalTestViewModel_Factory(applicationContextProvider);
  }

  /**
   * Builds the view model straight from an Application, so callers holding one need no provider.
   */
  public static SerologicalTestViewModel newInstance(Application applicationContext) {
    return new SerologicalTestViewModel(applicationContext);
  }
}
