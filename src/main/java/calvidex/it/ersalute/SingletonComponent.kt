/*
 * Declares the Dagger component that ties together the bindings in ServiceModule and
 * ContextModule: Gson, the OkHttp and Retrofit stack, API services, repositories, an authenticator
 * and view models. Dagger generates DaggerSingletonComponent from this interface, and
 * ErApplication builds it once in onCreate with a ContextModule made from the application. Callers
 * reach the component through Injector.get() and call these provision methods to get instances.
 * The modules decide how each object is built and how objects depend on each other; this interface
 * only fixes which types leave the graph.
 */
package calvidex.it.ersalute

import calvidex.it.ersalute.modules.ContextModule
import calvidex.it.ersalute.modules.ServiceModule
import calvidex.it.ersalute.network.api.DocumentsFSEApi
import calvidex.it.ersalute.network.api.OrganizationApi
import calvidex.it.ersalute.network.api.ReservationsApi
import calvidex.it.ersalute.network.api.UsersApi
import calvidex.it.ersalute.network.api.UsersFSEApi
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.service.CustomAuthenticator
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
import android.content.Context
import com.google.gson.Gson
import dagger.Component
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

@Singleton
@Component (modules = [ServiceModule::class, ContextModule::class])
interface SingletonComponent {

    //Gson
    fun gSon () : Gson

    //RETROFIT
    fun loggingInterceptor() : HttpLoggingInterceptor
    fun client () : OkHttpClient
    // Dagger resolves this Retrofit from the module bindings, which can draw on the client and
    // Gson declared above.
    fun retrofit () : Retrofit

    //SERVICES
    fun organizationService () : OrganizationApi
    fun userService (): UsersApi
    fun userFSEService (): UsersFSEApi
    fun reservationApi () : ReservationsApi
    fun documentsFSEService (): DocumentsFSEApi


    //REPOSITORY
    fun organizationRepository () : OrganizationsRepository
    fun usersRepository (): UsersRepository
    fun reservationRepository () : ReservationsRepository

    //FACTORIES
    fun customAuthenticator(): CustomAuthenticator

    //VIEWMODELS
    fun uiViewModel (): UIViewModel


    fun newReservationViewModel () : NewReservationViewModel
    fun yourReservationViewModel () : YourReservationViewModel
    fun serologicalTestViewModel () : SerologicalTestViewModel
    fun cancelReservationViewModel () : CancelReservationViewModel
    fun modifyReservationViewModel () : ModifyReservationViewModel
    fun medicalHistoryDataViewModel () : MedicalHistoryDataViewModel

    fun detectionViewModel () : DetectionViewModel
    fun documentsFSEViewModel () : DocumentsViewModel
    // ContextModule is constructed with the Application in ErApplication.onCreate, and this method
    // exposes whatever Context that module provides.
    fun appContext () : Context

    fun loginViewModel () : UserViewModel

}
