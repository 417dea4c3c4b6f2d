package calvidex.it.ersalute.network

import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fse.ErrorFSE
import calvidex.it.ersalute.model.fse.OutcomeFSE

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import okhttp3.Headers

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
class RetrofitCallbackFSE<T>(
    private val call: Call<T>,
    private val description:String = "",
    private val loadingObservable: MutableLiveData<LoadingInfos>?,
    private val errorObservable: MutableLiveData<OutcomeFSE>,
    private val responseLiveData: MutableLiveData<T>? = null,
    private val onResponse: (successNetworkResponse: SuccessNetworkResponse<T>) -> T = { it.value },
    private val onErrorResponse: (errorNetworkResponse: ErrorNetworkResponseFSE<T>) -> NetworkResponse<T> = { it },
    private val headerObservable: MutableLiveData<Headers>? = null
) : Callback<T> {

    /**
     * Metodo per avviare la chiamata, preparando i dati relativi al caricamento
     * e indicando al [call] di farlo
     */
    fun startCall(): Call<T> {
        // Same guard as in RetrofitCallback: a Retrofit Call can be enqueued only once, so
        // executed or cancelled calls are returned untouched.
        if (! call.isCanceled && ! call.isExecuted) {
            loadingObservable?.postValue(LoadingInfos(true, description)) // È partito il caricamento
            call.enqueue(this)
        }
        return call
    }


    override fun onFailure(call: Call<T>?, t: Throwable) {
        // Costruisco un oggetto "OutcomeFSE" con l'errore di connessione
        val errorNetworkResponse = ErrorNetworkResponseFSE<T>(OutcomeFSE(errors = listOf(ErrorFSE(messaggio = "Errore di connessione"))))

        // Segnalo l'errore solo se la chiamata non è stata annullata
        if(call?.isCanceled == false) {
            // A null call also skips the error. Loading is cleared below in any case, without the
            // description.
            sendError(errorNetworkResponse)
        }

        Log.e("NETWORK", "Errore di connessione")
        loadingObservable?.postValue(LoadingInfos(false))

    }


    override fun onResponse(call: Call<T>?, response: Response<T>) {
        // Controllo la risposta alla chiamata
        if (response.isSuccessful) { // Ricevo il messaggio con codice 2xx
            // A 2xx with a null body (for example 204) posts no value; loading is still cleared.
            response.body()?.let {  value: T ->
                headerObservable?.postValue(response.headers())
                val result = onResponse.invoke(SuccessNetworkResponse(value))
                // Data is posted and loading cleared before the outcome check, so a result
                // carrying errors still reaches responseLiveData.
                responseLiveData?.postValue(result)
                loadingObservable?.postValue(LoadingInfos(false, description))

                // Controllo eventuale presenza di errori
                if(result is OutcomeFSE) {
                    // Errors take precedence. Info or warning are posted on errorObservable only
                    // when the error list is null or empty.
                    if (result.errors != null && result.errors.isNotEmpty()) errorObservable.postValue(result)
                    // Altrimenti segnalo eventuali info o warning
                    else if(result.info != null || result.warning != null) errorObservable.postValue(result)
                }
            } ?: loadingObservable?.postValue(LoadingInfos(false, description))
        }
        else { // Ho ricevuto un messaggio di errore

            // Ricevo i dati grezzi dell'errore
            val errorString = response.errorBody()?.bytes()?.toString(Charsets.UTF_8) ?: ""

            // Mappo il valore dell'errore in un oggetto "Outcome"
            var errorNetworkResponse: ErrorNetworkResponseFSE<T> = try {
                Gson().fromJson(errorString, OutcomeFSE::class.java).let { errorResponse: OutcomeFSE ->
                    errorResponse.errors?.forEach { error -> error.code = response.code().toString() }
                    ErrorNetworkResponseFSE(commonResponse = errorResponse)
                }
            }
            catch (t:Exception){
                // This is used for any parse exception: the raw body becomes the message, or the
                // exception message when the body is empty.
                ErrorNetworkResponseFSE(
                    commonResponse = OutcomeFSE(
                        errors = listOf(
                            ErrorFSE(
                                code = response.code().toString(),
                                messaggio = if(errorString.isNotEmpty()) errorString else t.localizedMessage
                            )
                        )
                    )
                )
            }

            // Controllo se ci sono operazioni da eseguire in caso di errore
            val errorResponse = onErrorResponse.invoke(errorNetworkResponse)

            // Unlike RetrofitCallback, the error is sent even if its error list is empty or null.
            if(errorResponse is ErrorNetworkResponseFSE<T>){
                // Se, dopo le elaborazioni, la risposta è ancora un errore attivo la callback di errore
                sendError(errorResponse)
            }
            else if(errorResponse is SuccessNetworkResponse<T>){
                // The value returned by onErrorResponse is posted as is, without going through
                // onResponse.
                responseLiveData?.postValue(errorResponse.value)
                loadingObservable?.postValue(LoadingInfos(false, description))
            }
        }
    }

    private  fun sendError(errorNetworkResponse: ErrorNetworkResponseFSE<T>) {
        errorObservable.postValue(errorNetworkResponse.commonResponse)
        loadingObservable?.postValue(LoadingInfos(false, description))
    }
}
