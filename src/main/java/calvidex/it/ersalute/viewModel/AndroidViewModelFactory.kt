/*
 * Builds view models for ViewModelProvider by matching the requested class against a fixed list.
 * Each class is served by its getter on the component from Injector.get(). Matching uses class
 * equality, so a subclass of a listed type falls through to the exception. The branches return
 * different types, which is why the result needs an unchecked cast to T.
 */
package calvidex.it.ersalute.viewModel

import calvidex.it.ersalute.Injector
import calvidex.it.ersalute.ui.UIViewModel
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.ui.monitoring.DetectionViewModel
import calvidex.it.ersalute.ui.monitoring.MedicalHistoryDataViewModel
import calvidex.it.ersalute.ui.monitoring.SerologicalTestViewModel
import calvidex.it.ersalute.ui.reservations.cancelReservation.CancelReservationViewModel
import calvidex.it.ersalute.ui.reservations.modifyReservation.ModifyReservationViewModel
import calvidex.it.ersalute.ui.reservations.newReservation.NewReservationViewModel
import calvidex.it.ersalute.ui.reservations.yourReservations.YourReservationViewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds each view model through the Dagger component; the ViewModelProvider it is passed to keeps
 * one instance per owner.
 */
class AndroidViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        // Injector.get() is called again for each request rather than being held in a field.
        UIViewModel::class.java -> Injector.get().uiViewModel()
        // UserViewModel is supplied by loginViewModel().
        UserViewModel::class.java -> Injector.get().loginViewModel()
        DocumentsViewModel::class.java -> Injector.get().documentsFSEViewModel()
        NewReservationViewModel::class.java -> Injector.get().newReservationViewModel()
        YourReservationViewModel::class.java -> Injector.get().yourReservationViewModel()
        CancelReservationViewModel::class.java -> Injector.get().cancelReservationViewModel()
        ModifyReservationViewModel::class.java -> Injector.get().modifyReservationViewModel()
        DetectionViewModel::class.java -> Injector.get().detectionViewModel()
        MedicalHistoryDataViewModel::class.java -> Injector.get().medicalHistoryDataViewModel()
        SerologicalTestViewModel::class.java -> Injector.get().serologicalTestViewModel()
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    } as T
}
