/*
 * Holds the state of the cancel-reservation flow: the chosen organization and the form values are
 * stored first, then used to look up and cancel a reservation and to search organizations. Each
 * request goes to a repository, and that repository's response LiveData is mapped here into
 * Event-wrapped results that screens observe. setSelectedOrganization and setCancelReservationForm
 * must run before getReservation or cancelReservation, which otherwise skip the call or send empty
 * values.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.mapAvailability

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.CodeType
import org.hl7.fhir.instance.model.CodeableConcept
import org.hl7.fhir.instance.model.OperationOutcome
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Parameters
import org.hl7.fhir.instance.model.StringType
import org.hl7.fhir.instance.model.UriType

class CancelReservationViewModel @Inject constructor(
  private val reservationRepository: ReservationsRepository,
  private val organizationsRepository: OrganizationsRepository,
  private val usersRepository: UsersRepository,
  applicationContext: Application
) : AndroidViewModel(applicationContext), CallManager {

  private val mutableSelectedOrganization = MutableLiveData<Organization>()
  val selectedOrganization: LiveData<Organization>
    get() = mutableSelectedOrganization

  /**
   * Set only by setCancelReservationForm; until then, empty strings are sent with the requests.
   */
  private var email: String = ""
  private var fiscalCode: String = ""
  private var reservationCode: String = ""

  private val reservationResult = usersRepository.userReservationsResponse
  /**
   * mapAvailability turns each user-reservations response into an Event holding the availability
   * entries.
   */
  val reservationState: LiveData<Event<List<AvailabilitiesInfos>>> =
    Transformations.map(this.reservationResult) { response ->
      mapAvailability(response) as Event<List<AvailabilitiesInfos>>
    }

  private val cancelReservationResult = reservationRepository.cancelReservationsResponse
  /**
   * Takes the first bundle entry whose resource is an OperationOutcome; when there is none, it
   * emits an Event with a new empty OperationOutcome, so observers still receive every response.
   */
  val cancelReservationState: LiveData<Event<OperationOutcome>> = Transformations.map(cancelReservationResult) { response ->
    val opOutcome = response.getEntries().firstOrNull { entry -> entry.resource is OperationOutcome }?.resource as? OperationOutcome
    opOutcome?.let {
      Event(opOutcome)
    } ?: Event(OperationOutcome())
  }

  private val organizationsResult = organizationsRepository.organizationsResponse
  /**
   * Drops every entry whose resource is not an Organization, then wraps the list in an Event.
   */
  val organizationsState: LiveData<Event<List<FHIRBundle.FHIREntry>>> = Transformations.map(organizationsResult) { response ->
    Event(response.getEntries().filter { entry -> entry.resource is Organization })
  }

  override fun clear() {
    reservationRepository.clearCalls()
    organizationsRepository.clearCalls()
    usersRepository.clearCalls()
  }

  override fun onCleared() {
    reservationRepository.clearCalls()
    organizationsRepository.clearCalls()
    usersRepository.clearCalls()
    super.onCleared()
  }

  /**
   * postValue applies the value later on the main thread, so selectedOrganization.value read right
   * after this call may still hold the old organization.
   */
  fun setSelectedOrganization(org: Organization?) {
    mutableSelectedOrganization.postValue(org)
  }

  fun setCancelReservationForm(email: String, fiscalCode: String, reservationCode: String) {
    this.email = email
    this.fiscalCode = fiscalCode
    this.reservationCode = reservationCode
  }

  /**
   * Does nothing when no organization is selected. Otherwise it sends the organization's first
   * identifier value, or null if it has none, and a missing authorization becomes an empty string.
   */
  fun getReservation(regimiErogazione: List<String>) {
    selectedOrganization.value?.let {
      usersRepository.getUserReservations(
        getAccountData(getApplication(), "authorization") ?:
          "", fiscalCode, regimiErogazione, reservationCode, it.identifier?.firstOrNull()?.value, bypassEmptyState = false
      )
    }
  }

  fun cancelReservation() {
    selectedOrganization.value?.let {
      // Unlike getReservation, a missing organization identifier is sent here as an empty string;
      // the code ALTRO is fixed, and the stored email is passed along.
      reservationRepository.cancelYourReservation(
        getAccountData(getApplication(), "authorization") ?:
          "", reservationCode, fiscalCode, it.identifier?.firstOrNull()?.value ?: "", "ALTRO", email
      )
    }
  }

  /**
   * Builds the search bundle from the regimes. For example, a list of two regimes gives two
   * regime_erogazione parameters, and an empty list gives a Parameters resource with no
   * parameters.
   */
  fun getOrganizations(regimiErogazione: List<String>) {
    // costruisco la lista di regimi
    val paramsResource = Parameters().apply {
      regimiErogazione.forEach {
        addParameter().apply {
          this.setName("regime_erogazione")
          this.setValue(
            StringType(it),
          )
        }
      }
    }

    // filtro per elenco di enti online
    val codeResource = Basic().apply {
      this.code = CodeableConcept().apply {
        this.addCoding().apply {
          systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_online")
          codeElement = CodeType("0")
        }
      }
    }

    val param = FHIRBundle().apply {
      addEntry(paramsResource)
      addEntry(codeResource)
    }
    organizationsRepository.searchOrganizations(param)
  }
}
