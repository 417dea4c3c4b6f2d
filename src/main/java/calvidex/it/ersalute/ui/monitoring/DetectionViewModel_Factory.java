/*
 * Supplies DetectionViewModel objects through Dagger's Factory interface. The only dependency is
 * the Application, which get() pulls from the stored provider on each call and passes to
 * newInstance.
 */
package calvidex.it.ersalute.ui.monitoring;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DetectionViewModel_Factory implements Factory<DetectionViewModel> {
  private final Provider<Application> applicationContextProvider;

  public DetectionViewModel_Factory(Provider<Application> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public DetectionViewModel get() {
    return newInstance(applicationContextProvider.get());
  }

  public static DetectionViewModel_Factory create(
      Provider<Application> applicationContextProvider) {
    return new DetectionViewModel_Factory(applicationContextProvider);
  }

  /**
   * Static shortcut that builds the view model from a given Application without any provider.
   */
  public static DetectionViewModel newInstance(Application applicationContext) {
    return new DetectionViewModel(applicationContext);
  }
}
