/*
 * Supplies MedicalHistoryDataViewModel objects through Dagger's Factory interface. Its single
 * Application provider is stored by the constructor and read by get(), which hands the value to
 * newInstance to build the view model.
 */
package calvidex.it.ersalute.ui.monitoring;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MedicalHistoryDataViewModel_Factory implements Factory<MedicalHistoryDataViewModel> {
  private final Provider<Application> applicationContextProvider;

  public MedicalHistoryDataViewModel_Factory(Provider<Application> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public MedicalHistoryDataViewModel get() {
    // Each call yields a new view model, because the provider is consulted every time rather than
    // once at construction.
    return newInstance(applicationContextProvider.get());
  }

  public static MedicalHistoryDataViewModel_Factory create(
      Provider<Application> applicationContextProvider) {
    return new MedicalHistoryDataViewModel_Factory(applicationContextProvider);
  }

  public static MedicalHistoryDataViewModel newInstance(Application applicationContext) {
    return new MedicalHistoryDataViewModel(applicationContext);
  }
}
