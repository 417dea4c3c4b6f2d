/*
 * Maps the JSON body of a document-list reply onto Gson-bound Kotlin classes: a payload with four
 * link strings, an echo of the request parameters, a list of result entries and two counts. Each
 * JSON key is bound through @SerializedName, so a property can be renamed in Kotlin, but the
 * annotation string must match the server key exactly. The data classes give every constructor
 * parameter a default, so Kotlin emits a parameterless constructor that Gson calls, and a key
 * missing from the JSON keeps its default instead of being null. Result is an open class with
 * three subclasses that take the same keys but read prestazioni, esenzione and fasciaReddito in
 * different JSON shapes: object lists, single objects, plain strings or string lists.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE

import com.google.gson.annotations.SerializedName

/**
 * Gson also fills the fields inherited from OutcomeFSE, because its reflective adapter walks
 * superclass fields as well. An absent payload key yields an empty Payload rather than null.
 */
data class DocumentFSEResponse(
    @SerializedName("payload")
    val payload: Payload = Payload()
): OutcomeFSE() {
    /**
     * results is typed as a list of the base Result, so with Gson's reflective handling every
     * entry is built as a plain Result, and keys that only the subclasses below declare are not
     * read into it. resultsCount and totalCount are stored as sent; nothing here checks them
     * against results.size.
     */
    data class Payload(
        @SerializedName("links")
        val links: Links = Links(),
        @SerializedName("request")
        val request: Request = Request(),
        @SerializedName("results")
        val results: List<Result> = listOf(),
        @SerializedName("resultsCount")
        val resultsCount: Int = 0,
        @SerializedName("totalCount")
        val totalCount: Int = 0
    ) {
        /**
         * Each link is nullable but defaults to an empty string: a missing key gives "", while an
         * explicit JSON null gives null, so readers must treat both as no link.
         */
        data class Links(
            @SerializedName("first")
            val first: String? = "",
            @SerializedName("last")
            val last: String? = "",
            @SerializedName("next")
            val next: String? = "",
            @SerializedName("prev")
            val prev: String? = ""
        )

        /**
         * from and to are plain Ints defaulting to 0, and dal and al stay raw strings, so no
         * parsing or range check happens here; a non-integer JSON value for from or to makes Gson
         * throw.
         */
        data class Request(
            @SerializedName("al")
            val al: String? = "",
            @SerializedName("codiceFiscale")
            val codiceFiscale: String = "",
            @SerializedName("dal")
            val dal: String? = "",
            @SerializedName("from")
            val from: Int = 0,
            @SerializedName("idMenu")
            val idMenu: String = "",
            @SerializedName("to")
            val to: Int = 0
        )

        /**
         * As a plain open class it has no generated equals, hashCode, copy or toString, so two
         * entries with identical fields are equal only if they are the same object. The 31
         * parameters all have defaults, which lets Gson use a parameterless constructor. The three
         * subclasses pass the first 30 by position and leave visibilitaModificabile at null, so a
         * new parameter must go at the end or be matched in all three.
         */
        open class Result(
            @SerializedName("archiviato")
            val archiviato: Boolean = false,
            @SerializedName("categoria")
            val categoria: String = "",
            @SerializedName("consegnatoOnline")
            val consegnatoOnline: Boolean = false,
            @SerializedName("dataEmissione")
            val dataEmissione: String? = "",
            @SerializedName("dataScadenza")
            val dataScadenza: String? = "",
            @SerializedName("dematerializzata")
            val dematerializzata: Boolean = false,
            @SerializedName("documentId")
            val documentId: String = "",
            @SerializedName("documentoSole")
            val documentoSole: Boolean = false,
            @SerializedName("emittente")
            val emittente: Emittente = Emittente(),
            @SerializedName("farmaci")
            val farmaci: List<Farmaci>? = null,
            @SerializedName("id")
            val id: Long? = 0,
            @SerializedName("labelStato")
            val labelStato: LabelStato? = null,
            @SerializedName("link")
            val link: String = "",
            @SerializedName("medicoRefertante")
            val medicoRefertante: String? = "",
            @SerializedName("medicoScelto")
            val medicoScelto: MedicoScelto = MedicoScelto(),
            @SerializedName("note")
            val note: String = "",
            @SerializedName("objectType")
            val objectType: String = "",
            @SerializedName("origine")
            val origine: String = "",
            @SerializedName("preferito")
            val preferito: Boolean = false,
            @SerializedName("prenotazioni")
            val prenotazioni: List<Prenotazioni>? =  listOf(),
            @SerializedName("prescrittore")
            val prescrittore: Prescrittore = Prescrittore(),
            @SerializedName("priorita")
            val priorita: String = "",
            @SerializedName("quesitoDiagnostico")
            val quesitoDiagnostico: String? = "",
            @SerializedName("statoRicetta")
            val statoRicetta: StatoRicetta = StatoRicetta(),
            @SerializedName("strutturaErogante")
            val strutturaErogante: String? = "",
            @SerializedName("tags")
            val tags: List<String> = listOf(),
            @SerializedName("tipiDocumento")
            val tipiDocumento: List<TipoDocumento> = listOf(),
            @SerializedName("tipoDocumento")
            val tipoDocumento: TipoDocumento = TipoDocumento(),
            @SerializedName("tsIndicizzazione")
            val tsIndicizzazione: String = "",
            @SerializedName("visibilita")
            val visibilita: Visibilita = Visibilita(),
            @SerializedName("visibilitaModificabile")
            val visibilitaModificabile: Boolean? = null
        ) {
            data class Emittente(
                @SerializedName("codice")
                val codice: String = "",
                @SerializedName("descrizione")
                val descrizione: String? = ""
            )

            // Read only as the object form of fasciaReddito in ResultLibretto; the other two
            // subclasses take the same key as a String.
            data class FasciaReddito(
                @SerializedName("codice")
                val codice: String? = "",
                @SerializedName("descrizione")
                val descrizione: String? = ""
            )

            // Element type of ResultLibretto.esenzione. inizioValidita and fineValidita default to
            // null while the other fields default to "", so a missing validity bound reads as
            // null, not as an empty string.
            data class Esenzione(
                @SerializedName("codice")
                val codice: String? = "",
                @SerializedName("descrizione")
                val descrizione: String? = "",
                @SerializedName("inizioValidita")
                val inizioValidita: String? = null,
                @SerializedName("fineValidita")
                val fineValidita: String? = null,
                @SerializedName("ausl")
                val ausl: String? = "",
            )

            // Result.farmaci defaults to null rather than an empty list, unlike prenotazioni and
            // tags, so code iterating it must handle null when the key is absent. quantita is an
            // Int, so a fractional JSON number makes Gson throw.
            data class Farmaci(
                @SerializedName("aic")
                val aic: String = "",
                @SerializedName("descrizione")
                val descrizione: String? = "",
                @SerializedName("dosaggio")
                val dosaggio: String = "",
                @SerializedName("gruppoEquivalenza")
                val gruppoEquivalenza: String = "",
                @SerializedName("progressivo")
                val progressivo: String = "",
                @SerializedName("quantita")
                val quantita: Int = 0
            )

            // Result.labelStato defaults to null, so a missing object reads as null while missing
            // inner keys read as "".
            data class LabelStato(
                @SerializedName("descrizione")
                val descrizione: String = "",
                @SerializedName("tipo")
                val tipo: String = ""
            )

            // id here is a nullable String, whereas Result.id is a Long, so the two are not
            // interchangeable.
            data class Prenotazioni(
                @SerializedName("codice")
                val codice: String = "",
                @SerializedName("codiceAziendaErogante")
                val codiceAziendaErogante: String = "",
                @SerializedName("codiceStrutturaErogante")
                val codiceStrutturaErogante: String = "",
                @SerializedName("dataAppuntamento")
                val dataAppuntamento: String? = "",
                @SerializedName("descrizioneStrutturaErogante")
                val descrizioneStrutturaErogante: String? = "",
                @SerializedName("id")
                val id: String? = "",
                @SerializedName("sistemaPrenotazione")
                val sistemaPrenotazione: String = ""
            )

            data class Prescrittore(
                @SerializedName("codiceFiscale")
                val codiceFiscale: String = "",
                @SerializedName("cognome")
                val cognome: String? = "",
                @SerializedName("nome")
                val nome: String? = ""
            )

            data class MedicoScelto(
                @SerializedName("cognome")
                val cognome: String? = "",
                @SerializedName("nome")
                val nome: String? = ""
            )

            // Element type only for ResultPrestazioniLista.prestazioni. progressivo is an Int here
            // but a String in Farmaci.
            data class Prestazioni(
                @SerializedName("branca")
                val branca: String = "",
                @SerializedName("codCatSole")
                val codCatSole: String = "",
                @SerializedName("descrizione")
                val descrizione: String? = "",
                @SerializedName("dmr")
                val dmr: String = "",
                @SerializedName("idPrenotazione")
                val idPrenotazione: String = "",
                @SerializedName("progressivo")
                val progressivo: Int = 0
            )

            // Result.statoRicetta defaults to an empty instance, so an absent key gives codice ""
            // rather than a null object.
            data class StatoRicetta(
                @SerializedName("codice")
                val codice: String = "",
                @SerializedName("descrizione")
                val descrizione: String = ""
            )

            // parent has the same type, so document types can nest to any depth, ending at the
            // first null parent. Gson builds the chain recursively, and the generated equals,
            // hashCode and toString also recurse through parent.
            data class TipoDocumento(
                @SerializedName("codice")
                val codice: String = "",
                @SerializedName("descrizione")
                val descrizione: String = "",
                @SerializedName("categoria")
                val categoria: String = "",
                @SerializedName("parent")
                val parent: TipoDocumento? = null
            )

            data class Visibilita(
                @SerializedName("codice")
                val codice: String? = "",
                @SerializedName("descrizione")
                val descrizione: String? = ""
            )
        }
    }

    /**
     * Variant in which prestazioni arrives as an array of objects and esenzione and fasciaReddito
     * as strings. Its constructor parameters are non-null even where Result allows null
     * (dataEmissione, farmaci, id, labelStato and others) and have no defaults, so building one in
     * code needs a non-null value for each.
     */
    class ResultPrestazioniLista(
        archiviato: Boolean,
        categoria: String,
        consegnatoOnline: Boolean,
        dataEmissione: String,
        dataScadenza: String,
        dematerializzata: Boolean,
        documentId: String,
        documentoSole: Boolean,
        emittente: Payload.Result.Emittente,
        farmaci: List<Payload.Result.Farmaci>,
        id: Long,
        labelStato: Payload.Result.LabelStato,
        link: String,
        medicoRefertante: String,
        medicoScelto: Payload.Result.MedicoScelto,
        note: String,
        objectType: String,
        origine: String,
        preferito: Boolean,
        prenotazioni: List<Payload.Result.Prenotazioni>,
        prescrittore: Payload.Result.Prescrittore,
        priorita: String,
        quesitoDiagnostico: String,
        statoRicetta: Payload.Result.StatoRicetta,
        strutturaErogante: String,
        tags: List<String>,
        tipiDocumento: List<Payload.Result.TipoDocumento>,
        tipoDocumento: Payload.Result.TipoDocumento,
        tsIndicizzazione: String,
        visibilita: Payload.Result.Visibilita
    ): Payload.Result(
        archiviato,
        categoria,
        consegnatoOnline,
        dataEmissione,
        dataScadenza,
        dematerializzata,
        documentId,
        documentoSole,
        emittente,
        farmaci,
        id,
        labelStato,
        link,
        medicoRefertante,
        medicoScelto,
        note,
        objectType,
        origine,
        preferito,
        prenotazioni,
        prescrittore,
        priorita,
        quesitoDiagnostico,
        statoRicetta,
        strutturaErogante,
        tags,
        tipiDocumento,
        tipoDocumento,
        tsIndicizzazione,
        visibilita
    ) {
        // These properties live in the class body, not the constructor, so Kotlin callers cannot
        // pass them in; only the initializers or Gson's reflective field writes set them. A JSON
        // string under this key makes Gson throw when this type is the target.
        @SerializedName("prestazioni")
        val prestazioni: List<Payload.Result.Prestazioni>? = listOf()
        // A JSON object under esenzione or fasciaReddito makes Gson throw for this type, since
        // both are read as strings.
        @SerializedName("esenzione")
        val esenzione : String = ""
        @SerializedName("fasciaReddito")
        val fasciaReddito : String = ""
    }

    /**
     * Variant where esenzione is an array of Esenzione objects, fasciaReddito a single object and
     * prestazioni a string; the constructor has the same non-null, default-free parameters as
     * ResultPrestazioniLista.
     */
    class ResultLibretto(
        archiviato: Boolean,
        categoria: String,
        consegnatoOnline: Boolean,
        dataEmissione: String,
        dataScadenza: String,
        dematerializzata: Boolean,
        documentId: String,
        documentoSole: Boolean,
        emittente: Payload.Result.Emittente,
        farmaci: List<Payload.Result.Farmaci>,
        id: Long,
        labelStato: Payload.Result.LabelStato,
        link: String,
        medicoRefertante: String,
        medicoScelto: Payload.Result.MedicoScelto,
        note: String,
        objectType: String,
        origine: String,
        preferito: Boolean,
        prenotazioni: List<Payload.Result.Prenotazioni>,
        prescrittore: Payload.Result.Prescrittore,
        priorita: String,
        quesitoDiagnostico: String,
        statoRicetta: Payload.Result.StatoRicetta,
        strutturaErogante: String,
        tags: List<String>,
        tipiDocumento: List<Payload.Result.TipoDocumento>,
        tipoDocumento: Payload.Result.TipoDocumento,
        tsIndicizzazione: String,
        visibilita: Payload.Result.Visibilita
    ): Payload.Result(
        archiviato,
        categoria,
        consegnatoOnline,
        dataEmissione,
        dataScadenza,
        dematerializzata,
        documentId,
        documentoSole,
        emittente,
        farmaci,
        id,
        labelStato,
        link,
        medicoRefertante,
        medicoScelto,
        note,
        objectType,
        origine,
        preferito,
        prenotazioni,
        prescrittore,
        priorita,
        quesitoDiagnostico,
        statoRicetta,
        strutturaErogante,
        tags,
        tipiDocumento,
        tipoDocumento,
        tsIndicizzazione,
        visibilita
    ) {
        // Defaults to null instead of an empty list, so callers must check for null when the key
        // is absent.
        @SerializedName("esenzione")
        var esenzione : List<Payload.Result.Esenzione>? = null
            // The private setter stops other Kotlin code from assigning it; Gson writes the
            // backing field directly by reflection, so deserialization still fills it.
            private set
        @SerializedName("fasciaReddito")
        var fasciaReddito : Payload.Result.FasciaReddito? = null
            private set
        // The same key is an array of objects in ResultPrestazioniLista; a JSON array here makes
        // Gson throw when this type is the target.
        @SerializedName("prestazioni")
        val prestazioni : String = ""
    }

    /**
     * Matches ResultPrestazioniLista in every field except the element type of prestazioni, which
     * is a plain string here.
     */
    class ResultPrestazioniStringhe(
        archiviato: Boolean,
        categoria: String,
        consegnatoOnline: Boolean,
        dataEmissione: String,
        dataScadenza: String,
        dematerializzata: Boolean,
        documentId: String,
        documentoSole: Boolean,
        emittente: Payload.Result.Emittente,
        farmaci: List<Payload.Result.Farmaci>,
        id: Long,
        labelStato: Payload.Result.LabelStato,
        link: String,
        medicoRefertante: String,
        medicoScelto: Payload.Result.MedicoScelto,
        note: String,
        objectType: String,
        origine: String,
        preferito: Boolean,
        prenotazioni: List<Payload.Result.Prenotazioni>,
        prescrittore: Payload.Result.Prescrittore,
        priorita: String,
        quesitoDiagnostico: String,
        statoRicetta: Payload.Result.StatoRicetta,
        strutturaErogante: String,
        tags: List<String>,
        tipiDocumento: List<Payload.Result.TipoDocumento>,
        tipoDocumento: Payload.Result.TipoDocumento,
        tsIndicizzazione: String,
        visibilita: Payload.Result.Visibilita
    ): Payload.Result(
        archiviato,
        categoria,
        consegnatoOnline,
        dataEmissione,
        dataScadenza,
        dematerializzata,
        documentId,
        documentoSole,
        emittente,
        farmaci,
        id,
        labelStato,
        link,
        medicoRefertante,
        medicoScelto,
        note,
        objectType,
        origine,
        preferito,
        prenotazioni,
        prescrittore,
        priorita,
        quesitoDiagnostico,
        statoRicetta,
        strutturaErogante,
        tags,
        tipiDocumento,
        tipoDocumento,
        tsIndicizzazione,
        visibilita
    ) {
        // The list elements are read as strings, so an array of objects under this key fails to
        // parse with this type.
        @SerializedName("prestazioni")
        val prestazioni: List<String>? = listOf()
        // Single strings here as well; a JSON object or array under esenzione or fasciaReddito
        // makes Gson throw for this type.
        @SerializedName("esenzione")
        val esenzione: String = ""
        @SerializedName("fasciaReddito")
        val fasciaReddito: String = ""
    }

}
