/*
 * Exposes a health-record documents screen's data to the UI, along with the celiac-user info,
 * history and code-regeneration flows. Each request method reads the stored authorization token
 * and starts a call on DocumentsFSERepository; no result is returned here. Results come back
 * through the repository's LiveData, which this class re-exposes with Transformations.map,
 * wrapping each emission in an Event. Document lists are first converted by mapDocuments into
 * display-ready DocumentFSE objects with formatted titles, descriptions and dates. The currently
 * selected document is held here, and the favourite, archive and visibility methods send an edited
 * copy of it, so a selection must have been delivered before they are called.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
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
import calvidex.it.ersalute.repository.DocumentsFSERepository
import calvidex.it.ersalute.utils.formatToFullYearString
import calvidex.it.ersalute.utils.getAccountData

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.inject.Inject

/**
 * The ViewModel holds no result data of its own beyond the selection; every exposed state is a
 * mapped view of a repository LiveData, so any other holder of the same repository instance sees
 * the same emissions.
 */
class DocumentsViewModel @Inject constructor(
    private val documentsFSERepository: DocumentsFSERepository,
    applicationContext: Application
) : AndroidViewModel(
    applicationContext
), CallManager {

    /**
     * Set with postValue, so a value written from any thread reaches observers and becomes
     * readable through .value only after the main thread runs the posted task.
     */
    private val selectedDocument = MutableLiveData<DocumentFSE>()
    private val selectedDocumentPosition = MutableLiveData<Int>()
    fun getSelectedDocument(): LiveData<DocumentFSE> {
        return selectedDocument
    }

    /**
     * Several posts before that dispatch collapse into the last one, so only the final document is
     * seen by observers and by the modify methods.
     */
    fun setSelectedDocument(doc: DocumentFSE) {
        selectedDocument.postValue(doc)
    }

    fun getSelectedDocumentPosition(): LiveData<Int> {
        return selectedDocumentPosition
    }

    fun setSelectedDocumentPosition(doc: Int) {
        selectedDocumentPosition.postValue(doc)
    }

    //CELIAC USER
    private val celiacUserResult = documentsFSERepository.celiacUserDataResponse
    private val celiacUserHistoryResult = documentsFSERepository.celiacUserHistoryResponse
    private val celiacUserNewCodeResult =
        documentsFSERepository.celiacUserCodeRegenResponse

    /**
     * Transformations.map runs its function on the main thread and only while the mapped LiveData
     * has an active observer, so a new Event is created per emission that is actually observed.
     */
    val celiacUserState: LiveData<Event<CeliacInfoResponse>> = Transformations.map(celiacUserResult) { Event(it) }
    val celiacUserHistoryState: LiveData<Event<CeliacLogResponse>> = Transformations.map(celiacUserHistoryResult) { Event(it) }
    val celiacUserNewCodeState: LiveData<Event<CeliacInfoResponse>> = Transformations.map(celiacUserNewCodeResult) { Event(it) }

    /**
     * A null token is replaced by an empty string before the call; the same substitution is
     * repeated in every request method below.
     */
    fun getCeliacUserData(fiscalCode: String) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getCeliacUserData(authToken ?: "",fiscalCode)
    }

    fun getCeliacUserHistory(dal: String? = null, al: String? = null, fiscalCode: String) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getCeliacUserHistory(authToken ?: "",fiscalCode, 1, 25,dal,al)
    }

    fun getCeliacUserNewCode(fiscalCode: String) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getCeliacNewCode(authToken ?: "",fiscalCode)
    }

    //DOCUMENTS
    private val documentsFSEresult = documentsFSERepository.userDocumentResponse
    /**
     * Each response from the repository is rebuilt into a fresh list through mapDocuments on every
     * emission, so observers receive new DocumentFSE objects rather than the ones held by earlier
     * Events.
     */
    val documentsFSEstate: LiveData<Event<List<DocumentFSE>>> = Transformations.map(
        documentsFSEresult
    ) { result: DocumentFSEResponse ->
        Event(
            mapDocuments(result).toList()
        )
    }

    /**
     * The filtered response takes precedence; the full, unfiltered response is returned only while
     * no filtered result has been set, and null comes back if neither has arrived.
     */
    fun peekListDocumentResult(): DocumentFSEResponse? {
        return filterDocumentsFSEresult.value ?: documentsFSEresult.value
    }
    /**
     * Returns the same value as peekListDocumentResult, resolved by the same precedence.
     */
    fun peekDocumentResult(): DocumentFSEResponse? {
        return filterDocumentsFSEresult.value ?: documentsFSEresult.value
    }

    /**
     * Copies the unfiltered response into the filtered LiveData, so peek methods and
     * filterDocumentsFSEState then reflect the full list; as a direct setValue it must be called
     * on the main thread.
     */
    fun resetDocumentFSEFilter(){
        filterDocumentsFSEresult.value = documentsFSEresult.value
    }

    private val archivedDocumentsFSEresult = documentsFSERepository.userArchivedDocumentResponse
    val archivedDocumentsFSEstate: LiveData<Event<List<DocumentFSE>>> =
        Transformations.map(
            archivedDocumentsFSEresult
        ) { result: DocumentFSEResponse ->
            Event(
                mapDocuments(result).toList()
            )
        }

    private val favoriteDocumentsFSEresult = documentsFSERepository.userFavoriteDocumentResponse
    val favoriteDocumentFSEState: LiveData<Event<List<DocumentFSE>>> =
        Transformations.map(
            favoriteDocumentsFSEresult
        ) { result: DocumentFSEResponse ->
            Event(
                mapDocuments(result).toList()
            )
        }

    private val filterDocumentsFSEresult = documentsFSERepository.userFilteredDocumentResponse
    val filterDocumentsFSEState: LiveData<Event<List<DocumentFSE>>> =
        Transformations.map(
            filterDocumentsFSEresult
        ) { result: DocumentFSEResponse ->
            Event(
                mapDocuments(result).toList()
            )
        }

    private val userMenuFilterResponse =
        documentsFSERepository.userFilterMenuResponse
    val userMenuFilterState: LiveData<Event<DocumentMenuFilterResponse>> = Transformations.map(
        userMenuFilterResponse
    ) { Event(it) }

    private val documentTypeCathegoryResponse =
        documentsFSERepository.documentTypeCathegoryResponse
    /**
     * Unlike the document lists, the raw response is passed through unchanged without
     * mapDocuments.
     */
    val documentTypeCathegoryState: LiveData<Event<DocumentFSEResponse>> =
        Transformations.map(
            documentTypeCathegoryResponse
        ) { result: DocumentFSEResponse ->
            Event(
                result
            )
        }

    private val fileDocumentResponse = documentsFSERepository.fileDocumentResponse
    val fileDocumentState: LiveData<Event<FileDocumentFSE>> =
        Transformations.map(
            fileDocumentResponse
        ) { result: FileDocumentFSE ->
            Event(
                result
            )
        }

    /**
     * Builds one DocumentFSE per result in payload order; an empty results list yields an empty
     * list, and a date that SimpleDateFormat cannot parse throws ParseException out of this
     * method.
     */
    fun mapDocuments(resp: DocumentFSEResponse): List<DocumentFSE> {
        val docList: MutableList<DocumentFSE> = ArrayList()
        resp.payload.results.forEach { result ->
            val newDoc = DocumentFSE()
            newDoc.title = result.tipoDocumento.descrizione
            newDoc.description = formatDescription(result)
            // Must run after description is set, because formatDetailDescription reads
            // newDoc.description to build most detail texts.
            newDoc.detailDescription = formatDetailDescription(newDoc, result)

            //parsing the [dataEmissione] field
            var day = ""
            var month = ""
            var year = ""
            // Without an emission date the three date fields stay empty strings; for example
            // "2021-03-05T10:15:00" gives day "05", month "mar" in an Italian or English locale,
            // and year "2021".
            result.dataEmissione?.let {
                day = formatDate(it, "dd")
                month = formatDate(it, "MMM")
                year = formatDate(it, "yyyy")
            }
            newDoc.day = day
            newDoc.month = month
            newDoc.year = year
            newDoc.visibilitaModificabile = result.visibilitaModificabile
            newDoc.dema = result.dematerializzata
            newDoc.category = result.tipoDocumento.codice
            newDoc.preferito = result.preferito
            newDoc.archiviato = result.archiviato
            newDoc.origine = result.origine
            // A null visibility code is stored as an empty string.
            newDoc.codiceVisibilita = result.visibilita.codice ?: ""
            newDoc.labelStato = result.labelStato?.descrizione
            newDoc.labelType = result.labelStato?.tipo
            newDoc.codiceNRE = result.documentId
            newDoc.dataScadenza = result.dataScadenza
            var farmaci = ""
            // Each drug description is followed by a newline, so drugs A and B give "A\nB\n"; with
            // no drugs the name is empty.
            result.farmaci?.forEach { f -> farmaci += "${f.descrizione}\n" }
            newDoc.name = farmaci
            // A null id is stored as 0.
            newDoc.docId = result.id ?:0
            docList.add(newDoc)
        }

        return docList
    }

    /**
     * This and the archived and favourite variants send the same repository request and differ
     * only in the default idMenu, so an explicit idMenu makes them interchangeable.
     */
    fun getUserDocumentsFSE(
        fiscalCode: String,
        from: Int = 1,
        to: Int = 20,
        idMenu: String = "TUTTI"
    ) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getUserDocuments(
            authToken ?: "",
            fiscalCode,
            from,
            to,
            idMenu
        )
    }

    fun getDocumentTypeCathegory() {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getDocumentTypeCathegory(authToken ?: "")
    }

    /**
     * The defaults of -1 and an empty origin are forwarded unchanged to the repository.
     */
    fun getFileDocumentFSE(fiscalCode: String, id: Long = -1,origine:String = "") {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getFileDocument(authToken ?: "", fiscalCode, id,origine)
    }

    fun getArchivedUserDocumentsFSE(
        fiscalCode: String,
        from: Int = 1,
        to: Int = 20,
        idMenu: String = "ARCHIVIATI"
    ) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getUserDocuments(
            authToken ?: "",
            fiscalCode,
            from,
            to,
            idMenu
        )
    }

    fun getFavoriteUserDocumentsFSE(
        fiscalCode: String,
        from: Int = 1,
        to: Int = 20,
        idMenu: String = "PREFERITI"
    ) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getUserDocuments(
            authToken ?: "",
            fiscalCode,
            from,
            to,
            idMenu
        )
    }

    /**
     * The link is passed through as given; its result arrives on the filtered response that peek
     * methods prefer.
     */
    fun getFilteredUserDocumentsFSE(
       link:String
    ) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getUserDocumentsByFilter(link, authToken ?: "")
    }

    fun getUserFilterMenu(
        fiscalCode: String
    ) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.getUserDocumentsFilterMenu(authToken ?: "", fiscalCode)
    }

    private val modifyFavoriteDocumentResult =
        documentsFSERepository.modifyFavoriteDocumentResponse
    val modifyFavoriteDocumentState: LiveData<Event<OutcomeFSE>> =
        Transformations.map(
            modifyFavoriteDocumentResult
        ) { outcome: OutcomeFSE ->
            Event(
                outcome
            )
        }

    private val modifyArchiveDocumentResult =
        documentsFSERepository.modifyArchivedDocumentResponse
    val modifyArchivedDocumentState: LiveData<Event<OutcomeFSE>> =
        Transformations.map(
            modifyArchiveDocumentResult
        ) { outcome: OutcomeFSE ->
            Event(
                outcome
            )
        }

    private val modifyVisibilityDocumentResult =
        documentsFSERepository.modifyDocumentResponse
    val modifyVisibilityDocumentState: LiveData<Event<OutcomeFSE>> =
        Transformations.map(
            modifyVisibilityDocumentResult
        ) { outcome: OutcomeFSE ->
            Event(
                outcome
            )
        }

    private val uploadDocumentResult =
        documentsFSERepository.uploadDocumentResponse
    val uploadDocumentState: LiveData<Event<OutcomeFSE>> = Transformations.map(
        uploadDocumentResult
    ) { outcome: OutcomeFSE ->
        Event(
            outcome
        )
    }

    private val deleteDocumentResult =
        documentsFSERepository.deleteDocumentResponse
    val deleteDocumentState: LiveData<Event<OutcomeFSE>> = Transformations.map(
        deleteDocumentResult
    ) { outcome: OutcomeFSE ->
        Event(
            outcome
        )
    }

    /**
     * Reads the selection through .value, so a document posted just before this call may not yet
     * be visible and the previous one, or a default DocumentFSE, is sent.
     */
    fun modifyPreferenceDocumentFSE(fiscalCode: String) {
        // The copy keeps the object held by selectedDocument unchanged, so observers never see a
        // toggled flag before the server answers; copy is shallow.
        val selectedDoc = selectedDocument.value?.copy() ?: DocumentFSE()
        selectedDoc.preferito = !selectedDoc.preferito
        selectedDoc.fiscalCode = fiscalCode
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.modifyDocument(authToken ?: "", selectedDoc,0)
    }

    /**
     * Same flow as the favourite toggle, flipping archiviato and passing 1 instead of 0 to
     * modifyDocument.
     */
    fun modifyArchivedDocumentFSE(fiscalCode: String) {
        val selectedDoc = selectedDocument.value?.copy()?: DocumentFSE()
        selectedDoc.archiviato = !selectedDoc.archiviato
        selectedDoc.fiscalCode = fiscalCode
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.modifyDocument(authToken ?: "", selectedDoc,1)
    }

    /**
     * Replaces the visibility code rather than toggling it, and passes 2 to modifyDocument.
     */
    fun modifyVisibilityDocumentFSE(fiscalCode: String, visibility: String) {
        val selectedDoc = selectedDocument.value?.copy()?: DocumentFSE()
        selectedDoc.codiceVisibilita = visibility
        selectedDoc.fiscalCode = fiscalCode
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.modifyDocument(authToken ?: "", selectedDoc,2)
    }

    /**
     * The five uploadDocument overloads differ only in request type and are resolved at compile
     * time by the argument's static type.
     */
    fun uploadDocument(document: UploadRefertoRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.uploadDocument(authToken ?: "", document)
    }

    fun uploadDocument(document: UploadPrescrizioneRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.uploadDocument(authToken ?: "", document)
    }

    fun uploadDocument(document: UploadAltroRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.uploadDocument(authToken ?: "", document)
    }

    fun uploadDocument(document: UploadVaccinazioneRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.uploadDocument(authToken ?: "", document)
    }

    fun uploadDocument(document: UploadRicoveroRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.uploadDocument(authToken ?: "", document)
    }

    fun deleteDocument(document: DeleteDocumentRequest) {
        val authToken = getApplication<Application>().getAccountData("authorization")
        documentsFSERepository.deleteDocument(authToken ?: "", document)
    }

    /**
     * Parses with a 12-hour hour field, then reformats with the caller's pattern in the default
     * locale and lowercases the result; a null parse result falls back to the current date.
     */
    private fun formatDate(date: String, pattern: String): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.getDefault())
        val format2 = SimpleDateFormat(pattern, Locale.getDefault())
        return format2.format(format.parse(date) ?: Date()).toLowerCase(Locale.getDefault())
    }

    /**
     * Builds the summary line by document type code: most types start with the issuer followed by
     * a newline, then add type-specific parts; a null or empty type code yields an empty string.
     */
    private fun formatDescription(document: DocumentFSEResponse.Payload.Result): String {
        var description = ""

        val parent = document.tipoDocumento.parent
        val isPrestazioniObjectList =
            document.objectType == "prescrizioneSpecialistica"
        // A null issuer description gives an empty issuer line.
        val luogo = document.emittente.descrizione
        // Issuer line, prepended by most document types
        val luogoLine = luogo?.let { localita -> "$localita\n" } ?: ""

        val idTipoDocumento = document.tipoDocumento.codice

        idTipoDocumento?.let { id ->
            when (id) {
                "" -> {
                    // No type: empty description
                }
                "SPOAGO", "VA", "10", "20", "21", "A0", "F2" -> {
                    description += luogoLine
                }
                "RPS" -> {
                    description += luogoLine
                    // The supplying facility is appended right after the issuer's newline with a
                    // leading dash, with no trailing newline.
                    document.strutturaErogante?.let { localita ->
                        description += "-$localita"
                    }
                }
                "LAB", "RAD", "SPS" -> {
                    description += luogoLine
                    // isPrestazioniObjectList selects which result subtype getPrestazioni casts
                    // to; a non-empty result is prefixed by a dash.
                    val prestazioni = getPrestazioni(
                        document,
                        isPrestazioniObjectList
                    )
                    if (prestazioni.isNotEmpty()) {
                        description += "-$prestazioni"
                    }

                    // Added directly after the services text, which already ends in a newline when
                    // present.
                    document.strutturaErogante?.let { struttura ->
                        description += "Presso $struttura"
                    }
                }
                "LED" -> {
                    description += luogoLine
                    document.strutturaErogante?.let { struttura ->
                        description += "Presso $struttura"
                    }
                }
                "PDEMS", "SATPE" -> {
                    description += luogoLine
                    description += getPrestazioni(
                        document,
                        isPrestazioniObjectList
                    )
                    // The prescriber line is added only when a surname exists; a missing first
                    // name leaves a trailing space.
                    document.prescrittore.cognome?.let { cognome ->
                        description += "Prescritta da: $cognome ${document.prescrittore.nome ?: ""}"
                    }
                }
                "SATPEF", "PT", "PDEMF" -> {
                    description += luogoLine
                    // getFarmaci already ends with a newline, so this adds a blank line before the
                    // prescriber.
                    description += getFarmaci(document) + "\n"
                    document.prescrittore.cognome?.let { cognome ->
                        description += "Prescritta da: $cognome ${document.prescrittore.nome ?: ""}"
                    }
                }
                "PDEMB" -> {
                    description += luogoLine
                    description += getPrestazioni(
                        document,
                        isPrestazioniObjectList
                    )
                    document.farmaci?.let { farmaci ->
                        if (farmaci.size > 2) {
                            val moreText = "(e altri ${farmaci.size - 2})\n"
                            description += "${farmaci[0].descrizione}\n"
                            description += "${farmaci[1].descrizione}\n$moreText"
                        } else {
                            // Two or fewer drugs are each listed on their own line.
                            farmaci.forEach { farmaco ->
                                description += "${farmaco.descrizione}\n"
                            }
                        }
                    }
                    document.prescrittore.cognome?.let { cognome ->
                        description += "Prescritta da: $cognome ${document.prescrittore.nome ?: ""}"
                    }
                }
                "02" -> {
                    description += luogoLine
                    // The chosen doctor's surname and name are written with no trailing newline,
                    // so the emission line follows on the same line.
                    document.medicoScelto.cognome?.let { cognome ->
                        description += "$cognome ${document.medicoScelto.nome ?: ""}"
                    }
                    // Uses a 24-hour pattern, so "2021-03-05T14:30:00" yields the full-year date
                    // text followed by "alle 14:30".
                    document.dataEmissione?.let { dataEmissione ->
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                        val format2 = SimpleDateFormat("HH:mm", Locale.getDefault())
                        val date = format.parse(dataEmissione)
                        date?.let {
                            description += "Emesso il ${date.formatToFullYearString()} " +
                                    "alle ${format2.format(date)}\n"
                        }
                    }
                    // A blank expiry string is skipped; a non-blank one that does not parse throws
                    // ParseException.
                    document.dataScadenza?.let { dataScadenza ->
                        if (dataScadenza.isNotBlank()) {
                            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            val format2 = SimpleDateFormat("HH:mm", Locale.getDefault())
                            val date = format.parse(document.dataScadenza)
                            date?.let {
                                description += "Scade il ${
                                    date.formatToFullYearString(
                                    )
                                } " +
                                        "alle ${format2.format(date)}\n"
                            }
                        }
                    }
                }
                else -> {
                    // Unlisted type codes show the issuer line only when the parent type code is
                    // "40"; otherwise the description stays empty.
                    parent?.let { parentTp ->
                        parentTp.codice?.let { parentCodice ->
                            if (parentCodice.equals("40")) {
                                description += luogoLine
                            }
                        }
                    }
                }
            }
        }
        return description
    }

    /**
     * formerdoc supplies the already computed summary; the detail repeats it for most types and
     * adds type-specific lines after it.
     */
    private fun formatDetailDescription(formerdoc:DocumentFSE,document: DocumentFSEResponse.Payload.Result): String {
        var detailDescription = ""


        val idTipoDocumento = document.tipoDocumento.codice
        idTipoDocumento?.let { id ->
            when (id) {
                "" -> {
                    // No type: empty detail
                }
                "LAB", "RAD", "SPS" -> {
                    // The reporting doctor is appended without a trailing newline.
                    detailDescription += formerdoc.description+"\n"

                    document.medicoRefertante?.let { medico ->
                        detailDescription += "Medico refertante: $medico"
                    }
                }
                "PDEMS" -> {
                    detailDescription += formerdoc.description+"\n"
                    var newLine = "\n"
                    // The diagnostic question is written as one dash-prefixed line.
                    document.quesitoDiagnostico?.let { quesito ->
                        detailDescription += "-${quesito}$newLine"
                    }
                    // Each booking adds its facility and then its appointment time on separate
                    // lines, in list order; missing parts are skipped individually.
                    document.prenotazioni?.let { prests ->
                        prests.forEach { pres ->
                            pres.descrizioneStrutturaErogante?.let {struttura ->
                                detailDescription += "$struttura$newLine"
                            }
                            pres.dataAppuntamento?.let { data ->
                                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                                val format2 = SimpleDateFormat("HH:mm", Locale.getDefault())
                                val date = format.parse(data)
                                date?.let {
                                    detailDescription += "Appuntamento il ${date.formatToFullYearString(
                                    )} " +
                                            "alle ${format2.format(date)}$newLine"
                                }
                            }
                        }
                    }
                }
                "PDEMB",
                "PDEMF" -> {
                    // These two types do not repeat the summary; the detail starts with services
                    // and then lists every drug with its quantity, not just the first two.
                    val isPrestazioniObjectList = document.objectType == "prescrizioneSpecialistica"
                    detailDescription += getPrestazioni(document, isPrestazioniObjectList)
                    document.farmaci?.let { farmaci ->
                        farmaci.forEach { farmaco ->
                            detailDescription += "${farmaco.descrizione} Quantità: ${farmaco.quantita}\n"
                        }
                    }
                    document.prescrittore.cognome?.let { cognome ->
                        detailDescription += "Prescritta da: $cognome ${document.prescrittore.nome ?: ""}"
                    }
                }
                "02" -> {
                    detailDescription += formerdoc.description+"\n"
                    // The exemption and income headings are always written, even when the result
                    // is not the libretto subtype and nothing follows them.
                    detailDescription += "Esenzioni: \n"
                   (document as? DocumentFSEResponse.ResultLibretto)?.esenzione?.let { esenzioneList ->
                        esenzioneList.forEach {esenzione ->
                            val codiceEsenzione = esenzione.codice ?: ""
                            val desc = esenzione.descrizione ?: ""
                            val ausl = esenzione.ausl ?: ""
                            val validita = "validità"
                            detailDescription += "$codiceEsenzione $desc $ausl\n"
                            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            val dal = esenzione.inizioValidita?.let { inizio -> format.parse(inizio) }
                            val al = esenzione.fineValidita?.let { fine -> format.parse(fine) }
                            val localDal =  dal?.let { it.formatToFullYearString()} ?: ""
                            val localAl =  al?.let { it.formatToFullYearString()} ?: ""
                            // A missing or null validity bound leaves an empty date, so an
                            // open-ended exemption reads "dal <date> al ".
                            detailDescription += "$validita: dal $localDal al $localAl\n"
                        }
                    }
                    // Only the first matching income band is shown; null code or description parts
                    // become empty strings.
                    detailDescription += "Fascia di reddito: \n"
                    (document as? DocumentFSEResponse.ResultLibretto)?.fasciaReddito?.let { fasciaReddito ->
                        val codTicket = fasciaReddito.codice
                        val descTicket = fasciaReddito.descrizione
                        detailDescription += "${codTicket ?: ""} ${descTicket ?: ""}\n"
                    }
                }
                else -> {
                    detailDescription += formerdoc.description+"\n"
                }
            }
        }
        return detailDescription
    }

    /**
     * The boolean picks the result subtype: the list variant puts each non-null description on its
     * own line, the string variant concatenates entries with no separator; both end with an extra
     * newline, and a failed cast gives "".
     */
    private fun getPrestazioni(document: DocumentFSEResponse.Payload.Result, isPrestazioniObjectList: Boolean): String {
        var prestazioni = ""
        if (isPrestazioniObjectList) {
            val prestazioniPrescrizione = (document as? DocumentFSEResponse.ResultPrestazioniLista)?.prestazioni
            prestazioniPrescrizione?.let { prescrs ->
                prescrs.forEach { prest ->
                    prest.descrizione?.let { descr ->
                        prestazioni += "$descr\n"
                    }
                }
                // With items X and Y the list variant yields "X\nY\n\n".
                prestazioni += "\n"
            }
        } else {
            val prestazioniPrescrizione = (document as? DocumentFSEResponse.ResultPrestazioniStringhe)?.prestazioni
            prestazioniPrescrizione?.let { prestazioniE ->
                prestazioniE.forEach { prest ->
                    prestazioni += prest
                }
                // With entries X and Y the string variant yields "XY\n".
                prestazioni += "\n"
            }
        }
        return prestazioni
    }

    /**
     * Drug descriptions are concatenated without separators and null descriptions are skipped.
     */
    private fun getFarmaci(document: DocumentFSEResponse.Payload.Result): String {
        var farmaci = ""

        val farmaciPrescrizione = document.farmaci
        farmaciPrescrizione?.let { farmaciE ->
            farmaciE.forEach { farmaco ->
                farmaco.descrizione?.let { farm ->
                    farmaci += farm
                }
            }
        }
        // Always appended, so a document without drugs yields "\n".
        farmaci += "\n"
        return farmaci
    }

    /**
     * The CallManager entry point; it delegates to the same repository cleanup as onCleared but
     * leaves the ViewModel usable.
     */
    override fun clear() {
        documentsFSERepository.clearCalls()
    }

    /**
     * Repository calls are cleared before super.onCleared, when the owning scope is finished.
     */
    override fun onCleared() {
        documentsFSERepository.clearCalls()
        super.onCleared()
    }
}
