/*
 * Sends requests to the FSE backend and publishes their results through LiveData fields that
 * callers observe. Each request method builds the endpoint URL by appending a path to the
 * `R.string.url_fse` resource, adds the app id and version strings, and wraps the API call in a
 * `RetrofitCallbackFSE`. That wrapper also gets the shared `isLoading`, `errorObservable` and
 * `headerObservable` plus one result LiveData; the call is started and whatever `startCall()`
 * returns is added to the inherited `calls`. `init` must run before any request or observer
 * access, because every LiveData field is `lateinit` and is assigned only there. Some results
 * share one LiveData, so observers of such a field cannot tell which request produced a value.
 */
package calvidex.it.ersalute.repository

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.model.fse.FileDocumentFSE
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.request.DeleteDocumentRequest
import calvidex.it.ersalute.model.fse.request.UploadAltroRequest
import calvidex.it.ersalute.model.fse.request.UploadPrescrizioneRequest
import calvidex.it.ersalute.model.fse.request.UploadRefertoRequest
import calvidex.it.ersalute.model.fse.request.UploadRicoveroRequest
import calvidex.it.ersalute.model.fse.request.UploadVaccinazioneRequest
import calvidex.it.ersalute.model.fse.response.CeliacInfoResponse
import calvidex.it.ersalute.model.fse.response.CeliacLogResponse
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import calvidex.it.ersalute.model.fse.response.DocumentMenuFilterResponse
import calvidex.it.ersalute.network.RetrofitCallbackFSE
import calvidex.it.ersalute.network.api.DocumentsFSEApi

import android.content.Context

import androidx.lifecycle.MutableLiveData

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.Headers

/**
 * With this scope the injector hands the same instance to every consumer, so all of them observe
 * the same LiveData objects. Calling `init` again swaps in new LiveData objects, and observers
 * still attached to the old ones get no further values.
 */
@Singleton
class DocumentsFSERepository @Inject constructor(private val api: DocumentsFSEApi) : Repository() {

    /**
     * Shared by every request in this class, so overlapping requests all post their loading state
     * into this one LiveData.
     */
    lateinit var isLoading: MutableLiveData<LoadingInfos>
    /**
     * Receives failures from any request, so an observer has to use context to know which request
     * failed.
     */
    lateinit var errorObservable: MutableLiveData<OutcomeFSE>
    /**
     * Passed by name to every wrapper, so response headers from all requests land here.
     */
    lateinit var headerObservable: MutableLiveData<Headers>

    /**
     * Filled by `getCeliacUserData`, while `getCeliacNewCode` uses the separate field below even
     * though the type is the same. This keeps a plain fetch apart from a code regeneration.
     */
    lateinit var celiacUserDataResponse: MutableLiveData<CeliacInfoResponse>
    lateinit var celiacUserHistoryResponse: MutableLiveData<CeliacLogResponse>
    lateinit var celiacUserCodeRegenResponse: MutableLiveData<CeliacInfoResponse>

    /**
     * Receives the document list for `idMenu` "TUTTI" and also for any `idMenu` that
     * `getUserDocuments` does not recognise.
     */
    lateinit var userDocumentResponse: MutableLiveData<DocumentFSEResponse>
    lateinit var fileDocumentResponse: MutableLiveData<FileDocumentFSE>
    /**
     * Every `uploadDocument` overload posts here, whatever request type it sent.
     */
    lateinit var uploadDocumentResponse: MutableLiveData<OutcomeFSE>
    lateinit var deleteDocumentResponse: MutableLiveData<OutcomeFSE>
    lateinit var documentTypeCathegoryResponse: MutableLiveData<DocumentFSEResponse>
    lateinit var userFilterMenuResponse: MutableLiveData<DocumentMenuFilterResponse>
    /**
     * Only `getUserDocumentsByFilter` posts here, so filtered results never overwrite the lists
     * from `getUserDocuments`.
     */
    lateinit var userFilteredDocumentResponse: MutableLiveData<DocumentFSEResponse>
    lateinit var userArchivedDocumentResponse: MutableLiveData<DocumentFSEResponse>
    lateinit var userFavoriteDocumentResponse: MutableLiveData<DocumentFSEResponse>
    /**
     * The three `modify…Response` fields all come from the same endpoint and are chosen by the
     * `type` argument of `modifyDocument`.
     */
    lateinit var modifyFavoriteDocumentResponse: MutableLiveData<OutcomeFSE>
    lateinit var modifyArchivedDocumentResponse: MutableLiveData<OutcomeFSE>
    lateinit var modifyDocumentResponse: MutableLiveData<OutcomeFSE>

    /**
     * Taken from `ErApplication.instance` when the repository is built, so that instance must
     * already exist at injection time. Holding the application context rather than an Activity
     * keeps this singleton from holding on to a screen.
     */
    private val ctx: Context = ErApplication.instance.applicationContext

    /**
     * The `values` argument is ignored. Every call replaces all LiveData fields with new, empty
     * instances.
     */
    override fun init(vararg values: Any?) {
        isLoading = MutableLiveData()
        errorObservable = MutableLiveData()
        headerObservable = MutableLiveData()

        celiacUserDataResponse = MutableLiveData()
        celiacUserHistoryResponse = MutableLiveData()
        celiacUserCodeRegenResponse = MutableLiveData()

        userDocumentResponse = MutableLiveData()
        fileDocumentResponse = MutableLiveData()
        uploadDocumentResponse = MutableLiveData()
        deleteDocumentResponse = MutableLiveData()
        documentTypeCathegoryResponse = MutableLiveData()
        userFilterMenuResponse = MutableLiveData()
        userFilteredDocumentResponse = MutableLiveData()
        userArchivedDocumentResponse = MutableLiveData()
        userFavoriteDocumentResponse = MutableLiveData()
        modifyFavoriteDocumentResponse = MutableLiveData()
        modifyArchivedDocumentResponse = MutableLiveData()
        modifyDocumentResponse = MutableLiveData()
    }

    /**
     * Fetches one page of the user's documents, with `from` and `to` passed through unchanged.
     * `idMenu` is sent to the server and also picks the LiveData that receives the result. For
     * example, "ARCHIVIATI" posts to `userArchivedDocumentResponse`, while "TUTTI" or an unlisted
     * value such as "ALTRO" posts to `userDocumentResponse`.
     */
    fun getUserDocuments(
            authorization: String,
            codiceFiscale: String,
            from: Int,
            to: Int,
            idMenu: String,
            description: String = "Recupero documenti"
    ) {
        // The `when` runs once, as the wrapper is built, so the target LiveData is fixed before
        // the call starts. A later change to `idMenu` elsewhere cannot redirect this result.
        calls.add(
                RetrofitCallbackFSE(
                        api.getUserDocuments(
                                ctx.getString(R.string.url_fse) + "documenti/elenco",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                codiceFiscale,
                                from,
                                to,
                                idMenu
                        ), description,
                        isLoading,
                        errorObservable,
                        when (idMenu) {
                            "ARCHIVIATI" -> userArchivedDocumentResponse
                            "PREFERITI" -> userFavoriteDocumentResponse
                            "TUTTI"     -> userDocumentResponse
                            else        -> userDocumentResponse
                        },
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Takes no fiscal code, only the authorization header. The category list goes to
     * `documentTypeCathegoryResponse`, which has the same response type as the document lists but
     * is a separate field.
     */
    fun getDocumentTypeCathegory(authorization: String, description: String = "Recupero categorie documenti") {
        calls.add(
                RetrofitCallbackFSE(
                        api.getDocumentTypeCathegory(
                                ctx.getString(R.string.url_fse) + "documenti/categorieTipoDocumenti",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization
                        ),
                        description,
                        isLoading,
                        errorObservable,
                        documentTypeCathegoryResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Requests the file content of one document, identified by `id` together with `origine`, for
     * the given fiscal code. The result goes to `fileDocumentResponse`.
     */
    fun getFileDocument(
            authorization: String,
            fiscalCode: String,
            id: Long,
            origine: String,
            description: String = "Recupero file documenti"
    ) {
        calls.add(
                RetrofitCallbackFSE(
                        api.getDocumentFile(
                                ctx.getString(R.string.url_fse) + "documenti/file",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                fiscalCode,
                                id,
                                origine
                        ), description,
                        isLoading,
                        errorObservable,
                        fileDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Unlike the other methods, this one uses `url` exactly as given and does not prepend
     * `url_fse`. The caller must therefore pass the complete address, including any filter
     * parameters, because no fiscal code or paging values are added here.
     */
    fun getUserDocumentsByFilter(url: String, authorization: String, description: String = "Recupero documenti") {
        calls.add(
                RetrofitCallbackFSE(
                        api.getUserDocumentsByFilter(
                                url, ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization
                        ),
                        description,
                        isLoading,
                        errorObservable,
                        userFilteredDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Fetches the filter menu for one fiscal code into `userFilterMenuResponse`. Its default
     * description is the same as the one in `getUserDocuments`.
     */
    fun getUserDocumentsFilterMenu(authorization: String, codiceFiscale: String, description: String = "Recupero documenti") {
        calls.add(
                RetrofitCallbackFSE(
                        api.getUserMenu(
                                ctx.getString(R.string.url_fse) + "menu/elencoAssistito",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                codiceFiscale
                        ), description,
                        isLoading,
                        errorObservable,
                        userFilterMenuResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Sends the whole `DocumentFSE` to a single "modify attributes" endpoint. `type` only decides
     * where the outcome is posted: 0 goes to the favourites outcome, 1 to the archived outcome,
     * and any other value, such as 2 or -1, goes to `modifyDocumentResponse`.
     */
    fun modifyDocument(authorization: String, bundle: DocumentFSE, type: Int, description: String = "Modifica attributi documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.modifyDocument(
                                ctx.getString(R.string.url_fse) + "documenti/modificaAttributi",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        when (type) {
                            // Callers that change the favourite flag must pass 0, or their
                            // observer on `modifyFavoriteDocumentResponse` never fires.
                            0 -> modifyFavoriteDocumentResponse
                            // Archiving must pass 1. Swapping 0 and 1 would deliver the outcome to
                            // the other screen's observer.
                            1 -> modifyArchivedDocumentResponse
                            else -> modifyDocumentResponse
                        },
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Fetches the stored celiac data for one fiscal code and posts it to `celiacUserDataResponse`.
     */
    fun getCeliacUserData(authorization: String, codiceFiscale: String, description: String = "Recupero dati celiachia") {
        calls.add(
                RetrofitCallbackFSE(
                        api.getCeliacUserData(
                                ctx.getString(R.string.url_fse) + "celiachia/recuperoDati",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                codiceFiscale
                        ), description,
                        isLoading,
                        errorObservable,
                        celiacUserDataResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * `dal` and `al` are nullable and passed through as they are. Whether a null bound means no
     * limit is left to the API declaration and the server. `from` and `to` page the history the
     * same way as in `getUserDocuments`.
     */
    fun getCeliacUserHistory(
            authorization: String,
            codiceFiscale: String,
            from: Int,
            to: Int,
            dal: String?,
            al: String?,
            description: String = "Recupero storico celiachia"
    ) {
        // Each call adds a new entry to `calls` and posts to the same `celiacUserHistoryResponse`,
        // so when pages are fetched quickly the last reply to arrive is the one that stays.
        calls.add(
                RetrofitCallbackFSE(
                        api.getCeliacUserHistory(
                                ctx.getString(R.string.url_fse) + "celiachia/storico",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                codiceFiscale,
                                from, to, dal, al
                        ), description,
                        isLoading,
                        errorObservable,
                        celiacUserHistoryResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Asks the server for a new celiac code. The reply goes to `celiacUserCodeRegenResponse`, not
     * `celiacUserDataResponse`, so an observer of the plain data does not fire on regeneration.
     */
    fun getCeliacNewCode(authorization: String, codiceFiscale: String, description: String = "Recupero nuovo codice celiachia") {
        calls.add(
                RetrofitCallbackFSE(
                        api.getCeliacUserNewCode(
                                ctx.getString(R.string.url_fse) + "celiachia/nuovoCodice",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                codiceFiscale
                        ), description,
                        isLoading,
                        errorObservable,
                        celiacUserCodeRegenResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * There are five `uploadDocument` overloads that differ only in the request class. Kotlin
     * picks one by the static type of `bundle`, and all of them post to the same endpoint and into
     * `uploadDocumentResponse`.
     */
    fun uploadDocument(authorization: String, bundle: UploadRicoveroRequest, description: String = "Upload documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.uploadDocument(
                                ctx.getString(R.string.url_fse) + "documenti/inserisci",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization, bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        uploadDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * The vaccination variant. Apart from the bundle type it is the same as the other overloads.
     */
    fun uploadDocument(authorization: String, bundle: UploadVaccinazioneRequest, description: String = "Upload documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.uploadDocument(
                                ctx.getString(R.string.url_fse) + "documenti/inserisci",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization, bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        uploadDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Overload for `UploadAltroRequest`, with the same endpoint, observables and default
     * description as its siblings.
     */
    fun uploadDocument(authorization: String, bundle: UploadAltroRequest, description: String = "Upload documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.uploadDocument(
                                ctx.getString(R.string.url_fse) + "documenti/inserisci",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization, bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        uploadDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Overload for `UploadRefertoRequest`. A result posted here cannot be told apart from another
     * upload's result through `uploadDocumentResponse`.
     */
    fun uploadDocument(authorization: String, bundle: UploadRefertoRequest, description: String = "Upload documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.uploadDocument(
                                ctx.getString(R.string.url_fse) + "documenti/inserisci",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization, bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        uploadDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Overload for `UploadPrescrizioneRequest`. A change to the upload endpoint or its wiring has
     * to be made in all five overloads.
     */
    fun uploadDocument(authorization: String, bundle: UploadPrescrizioneRequest, description: String = "Upload documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.uploadDocument(
                                ctx.getString(R.string.url_fse) + "documenti/inserisci",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization,
                                bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        uploadDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

    /**
     * Sends the `DeleteDocumentRequest` body to the delete endpoint and posts the outcome to
     * `deleteDocumentResponse`. The document lists held in the other LiveData fields are not
     * refreshed here.
     */
    fun deleteDocument(authorization: String, bundle: DeleteDocumentRequest, description: String = "Rimozione documento") {
        calls.add(
                RetrofitCallbackFSE(
                        api.deleteDocument(
                                ctx.getString(R.string.url_fse) + "documenti/elimina",
                                ctx.getString(R.string.app_id),
                                ctx.getString(R.string.app_version),
                                authorization, bundle
                        ), description,
                        isLoading,
                        errorObservable,
                        deleteDocumentResponse,
                        headerObservable = headerObservable
                ).startCall()
        )
    }

}
