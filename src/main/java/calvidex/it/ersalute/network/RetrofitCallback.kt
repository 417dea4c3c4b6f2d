package calvidex.it.ersalute.network

import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.Outcome

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import java.util.Locale

import org.hl7.fhir.instance.model.OperationOutcome
import org.hl7.fhir.instance.model.OperationOutcome.OperationOutcomeIssueComponent
import org.hl7.fhir.instance.model.ResourceType

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback intermedio tra [Call] ed [Callback] per la restituzione di valori
 * al viewModel che ha effettuato la richiesta
 * Gestisce lo scambio di valori tra interfaccia e dati, inserendo degli oggetti
 * LiveData nel viewModel ottengo i valori
 *
 * @property call chiamata dalla quale prendo oggetto [Response]
 * @property description Titolo da mandare allo spinner di caricamento da mostrare all'utente
 * @property loadingObservable Oggetto LiveData che conterrà le informazioni
 *    sul caricamento (se avviato, progresso), da mostrare a schermo
 * @property errorObservable Oggetto LiveData che conterrà le informazioni
 *    sull'errore di richiesta, da mostrare a schermo
 * @property responseLiveData Oggetto LiveData che conterrà il valore della risposta del server
 * @property onResponse Metodo di ritorno che passa la risposta del server, ottenuta
 *    dall'oggetto [Response] come argomento, a condizione che sia andato tutto bene
 * @property onErrorResponse Metodo di ritorno che passa la risposta "errore" del server, ottenuta
 *    dall'oggetto [Response] come argomento, in casa di errore
 * @property headerObservable Eventuale oggetto LiveData che conterrà gli speciali valori dell'Header
 */
class RetrofitCallback<T>(
    private val call: Call<T>,
    private val description:String = "",
    private val loadingObservable: MutableLiveData<LoadingInfos>?,
    private val errorObservable: MutableLiveData<Outcome>,
    private val responseLiveData: MutableLiveData<T>? = null,
    private val onResponse: (successNetworkResponse: SuccessNetworkResponse<T>) -> T = { it.value },
    private val onErrorResponse: (errorNetworkResponse: ErrorNetworkResponse<T>) -> NetworkResponse<T> = { it },
    private val headerObservable: MutableLiveData<String>? = null,
    /**
     * In caso di errore 404, si scartano le issue con severità "error"
     * e si restituisce un [FHIRBundle] vuoto come risposta
     */
    private val bypassEmptyStateError: Boolean = false
) : Callback<T> {

    /**
     * Metodo per avviare la chiamata, preparando i dati relativi al caricamento
     * e indicando al [call] di farlo
     */
    fun startCall(): Call<T> {
        // A Retrofit Call can be enqueued only once, so an already executed or cancelled call is
        // left alone and no loading state is posted. The call is returned either way so the caller
        // can still cancel it.
        if (! call.isCanceled && ! call.isExecuted) {
            loadingObservable?.postValue(LoadingInfos(true, description)) // è partito il caricamento
            call.enqueue(this)
        }
        return call
    }

    override fun onFailure(call: Call<T>?, t: Throwable) {
        // Costruisco un oggetto "Outcome" con l'errore di connessione
        val errorNetworkResponse = ErrorNetworkResponse<T>(
            Outcome(issue = listOf(Outcome.Issue(details = Outcome.Issue.Details(coding = listOf(Outcome.Issue.Details.Coding(display = "Errore di connessione")))))),
        )

        // Segnalo l'errore solo se la chiamata non è stata annullata
        if(call?.isCanceled == false) {
            // A null call also skips the error, because null == false is false. Loading is cleared
            // below in every case, without the description.
            sendError(errorNetworkResponse)
        }

        Log.e("NETWORK", "Errore di connessione")
        loadingObservable?.postValue(LoadingInfos(false))
    }


    override fun onResponse(call: Call<T>?, response: Response<T>) {
        // Controllo la risposta alla chiamata
        if (response.isSuccessful) { // Ricevo il messaggio con codice 2xx
            // A 2xx with no body (for example 204) posts no value, but the header is still posted
            // and loading is still cleared.
            if (response.body() != null) {
                // Determino il valore di successo basandomi sulla lambda fornita
                response.body()?.let { value: T ->
                    val result = onResponse.invoke(SuccessNetworkResponse(value))
                    // The mapped value is posted before the bundle is scanned, so observers get
                    // the data even when it carries OperationOutcome entries.
                    responseLiveData?.postValue(result)
                    if (result is FHIRBundle) {
                        result.getEntries().forEach { entryComponent ->

                            if (entryComponent.resource?.resourceType == ResourceType.OperationOutcome) {
                                val outcome = entryComponent.resource as OperationOutcome
                                val issues = mutableListOf<Outcome.Issue>()
                                outcome.issue?.forEach { issue: OperationOutcomeIssueComponent ->
                                    val codings = mutableListOf<Outcome.Issue.Details.Coding>()
                                    issue.details.coding?.forEach { coding ->
                                        codings.add(Outcome.Issue.Details.Coding(code=coding.code, display=coding.display))
                                    }
                                    // Issues found inside a successful bundle get code "200", so
                                    // they can be told apart from issues built from an HTTP error
                                    // status.
                                    issues.add(Outcome.Issue(code = "200",
                                        severity = issue.severity.toCode(),
                                        details = Outcome.Issue.Details(
                                            coding = codings
                                    )))
                                }
                                val errorEntry = Outcome(issue = issues)
                                // This is posted once per OperationOutcome entry.
                                // LiveData.postValue keeps only the latest value until the main
                                // thread runs, so with several entries the earlier ones may never
                                // be observed.
                                errorObservable.postValue(errorEntry)
                            }
                        }
                    }
                }
            }
            // Posts null when the response has no X-Auth header.
            headerObservable?.postValue(response.headers()["X-Auth"])
            loadingObservable?.postValue(LoadingInfos(false, description))
        } else { // Ho ricevuto un messaggio di errore
            // Ricevo i dati grezzi dell'errore
            val errorString = response.errorBody()?.bytes()?.toString(Charsets.UTF_8).orEmpty()

            // Mappo il valore dell'errore in un oggetto "Outcome"
            var errorNetworkResponse: ErrorNetworkResponse<T> = try {
                // Any exception while parsing, such as a non-JSON body, falls into the catch.
                // There the raw body is shown, or the exception message if the body is empty.
                Gson().fromJson(errorString, Outcome::class.java).let { errorResponse: Outcome ->
                    errorResponse.code = response.code().toString()
                    ErrorNetworkResponse(commonResponse = errorResponse)
                }
            }
            catch (t:Exception){
                ErrorNetworkResponse(
                    commonResponse = Outcome(
                        issue = listOf(
                            Outcome.Issue(
                                details = Outcome.Issue.Details(
                                    coding = listOf(Outcome.Issue.Details.Coding(display = if(errorString.isNotEmpty()) errorString else t.localizedMessage))
                                )
                            )
                        ),
                        code = response.code().toString()
                    )
                )
            }

            // Workaround stato di vuoto: in caso di 404 si scartano le issue di errore
            // e si restituisce un FHIRBundle vuoto così da inizializzare i dati ed eliminare lo spinner
            if(response.code() == 404 && bypassEmptyStateError) {
                // Severity is compared case-insensitively, and issues with null severity are kept.
                // A null issue list becomes empty, so no error is sent afterwards.
                val result = errorNetworkResponse.commonResponse.issue?.toMutableList()?.filter{
                    it.severity?.lowercase(Locale.getDefault()) != "error"
                }

                // The rebuilt Outcome carries only the remaining issues; the status code set above
                // is not kept.
                errorNetworkResponse = ErrorNetworkResponse(Outcome(issue=result.orEmpty()))

                // The empty bundle goes through onResponse so it is mapped the same way as a 2xx
                // body.
                responseLiveData?.postValue(
                    onResponse.invoke(SuccessNetworkResponse(FHIRBundle() as T))
                )
                loadingObservable?.postValue(LoadingInfos(false, description))
            }

            // Controllo se ci sono operazioni da eseguire in caso di errore
            val errorResponse = onErrorResponse.invoke(errorNetworkResponse)
            // sendError, which also clears loading, runs if issues remain or the error is not the
            // bypassed 404. A 404 whose issues were all errors therefore shows no error.
            if(errorResponse is ErrorNetworkResponse<T>){
                // Se, dopo le elaborazioni, ci sono ancora issue d'errore attivo la callback di errore
                if(errorResponse.commonResponse.issue?.isNotEmpty() == true || !(response.code() == 404 && bypassEmptyStateError)) {
                    sendError(errorResponse)
                }
            }
            else if(errorResponse is SuccessNetworkResponse<T>){
                // onErrorResponse can turn an error into a value, which is posted as is, without
                // going through onResponse.
                responseLiveData?.postValue(errorResponse.value)
                loadingObservable?.postValue(LoadingInfos(false, description))
            }
        }
    }



    private  fun sendError(errorNetworkResponse: ErrorNetworkResponse<T>) {
        errorObservable.postValue(errorNetworkResponse.commonResponse)
        loadingObservable?.postValue(LoadingInfos(false, description))
    }
}
