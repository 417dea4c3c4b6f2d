/*
 * Maps the JSON body of a profile reply onto a tree of Kotlin data classes, which Gson fills by
 * the key in each SerializedName annotation rather than by property name. ProfileResponse wraps
 * one Payload and extends OutcomeFSE. Payload holds flat string and boolean fields plus nested
 * objects and lists, each modelled by a small nested class. Every constructor parameter has a
 * default, so each class gets a no-argument constructor: keys missing from the JSON keep their
 * defaults, while an explicit JSON null replaces them. The only logic is hasToRefreshConsent,
 * which compares the consent state of two Payload instances.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE
import com.google.gson.annotations.SerializedName

/**
 * A reply without a payload key still yields a Payload whose nested objects are default instances,
 * so callers reach alimentazione or visibilita without the top level being null.
 */
data class ProfileResponse(
    @SerializedName("payload")
    val payload: Payload = Payload()
) : OutcomeFSE() {
    /**
     * Defaults are not uniform: delegheEffettuate, delegheRicevute and esenzioni default to null,
     * while medici defaults to an empty list, so an absent key reads differently for each list.
     * consegnaFse and visibilita are var and can be replaced after parsing; because this is a data
     * class, equals and hashCode include them, so replacing them changes equality.
     */
    data class Payload(
        @SerializedName("alimentazione")
        val alimentazione: Alimentazione? = Alimentazione(),
        @SerializedName("auslAssistenza")
        val auslAssistenza: AuslAssistenza? = AuslAssistenza(),
        @SerializedName("auslResidenza")
        val auslResidenza: AuslResidenza? = AuslResidenza(),
        @SerializedName("celiaco")
        val celiaco: Boolean? = false,
        @SerializedName("cellulare")
        val cellulare: String? = "",
        @SerializedName("cittadinanza")
        val cittadinanza: String? = "",
        @SerializedName("codiceFiscale")
        val codiceFiscale: String? = "",
        @SerializedName("cognome")
        val cognome: String? = "",
        @SerializedName("comuneNascita")
        val comuneNascita: String? = "",
        @SerializedName("consegnaFse")
        var consegnaFse: ConsegnaFse? = ConsegnaFse(),
        @SerializedName("consultazione")
        val consultazione: Consultazione? = Consultazione(),
        @SerializedName("dataNascita")
        val dataNascita: String? = "",
        @SerializedName("delegheEffettuate")
        val delegheEffettuate: List<Delega>? = null,
        @SerializedName("delegheRicevute")
        val delegheRicevute: List<Delega>? = null,
        @SerializedName("domicilio")
        val domicilio: Domicilio? = Domicilio(),
        @SerializedName("email")
        val email: String? = "",
        @SerializedName("esenzioni")
        val esenzioni: List<Esenzione>? = null,
        @SerializedName("fasciaReddito")
        val fasciaReddito: FasciaReddito? = FasciaReddito(),
        @SerializedName("foto")
        val foto: String? = "",
        @SerializedName("luogoNascita")
        val luogoNascita: String? = "",
        @SerializedName("medici")
        val medici: List<Medici>? = emptyList(),
        @SerializedName("nome")
        val nome: String? = "",
        @SerializedName("recuperoStorico")
        val recuperoStorico: RecuperoStorico? = RecuperoStorico(),
        @SerializedName("residenza")
        val residenza: Residenza? = Residenza(),
        @SerializedName("sesso")
        val sesso: String? = "",
        @SerializedName("visibilita")
        var visibilita: Visibilita? = Visibilita(),
        @SerializedName("consensiMancanti")
        val consensiMancanti: Boolean? = false
    ) {
        // true when any consent or the visibility code differs from the given payload
        fun hasToRefreshConsent(payload: Payload): Boolean {
            // Each comparison uses safe calls, so a missing block compares as null. A null block
            // is therefore not equal to a default block whose consenso is false. For example, if
            // this.alimentazione is null and payload.alimentazione is Alimentazione(consenso =
            // false), the first term is null != false, which is true. The data dates and
            // consensiMancanti are not compared, and evaluation stops at the first term that
            // differs.
            return this.alimentazione?.consenso != payload.alimentazione?.consenso ||
                    this.consegnaFse?.consenso != payload.consegnaFse?.consenso ||
                    this.consultazione?.consenso != payload.consultazione?.consenso ||
                    this.visibilita?.codice != payload.visibilita?.codice ||
                    this.recuperoStorico?.consenso != payload.recuperoStorico?.consenso
        }

        // consenso is var so it can be set in place, but only consenso takes part in
        // hasToRefreshConsent. The same holds for ConsegnaFse, Consultazione and RecuperoStorico.
        data class Alimentazione(
            @SerializedName("consenso")
            var consenso: Boolean? = false,
            @SerializedName("data")
            val data: String? = ""
        )

        data class AuslAssistenza(
            @SerializedName("codice")
            val codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = ""
        )

        data class AuslResidenza(
            @SerializedName("codice")
            val codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = ""
        )

        // Declared as the type of a var property in Payload, so both the whole block and its
        // consenso flag can be replaced after parsing.
        data class ConsegnaFse(
            @SerializedName("consenso")
            var consenso: Boolean? = false,
            @SerializedName("data")
            val data: String? = ""
        )

        data class Consultazione(
            @SerializedName("consenso")
            var consenso: Boolean? = false,
            @SerializedName("data")
            val data: String? = ""
        )

        data class Domicilio(
            @SerializedName("cap")
            val cap: String? = "",
            @SerializedName("codiceComune")
            val codiceComune: String? = "",
            @SerializedName("comune")
            val comune: String? = "",
            @SerializedName("indirizzo")
            val indirizzo: String? = "",
            @SerializedName("provincia")
            val provincia: String? = ""
        )

        data class FasciaReddito(
            @SerializedName("codice")
            val codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = ""
        )

        // cognome, dataDal, fiscalCode and nome are declared non-null, unlike the other fields
        // here. Their default is an empty string when the key is absent from the JSON.
        data class Medici(
            @SerializedName("ambulatori")
            val ambulatori: List<Ambulatorio>? = null,
            @SerializedName("azienda")
            val azienda: String? = "",
            @SerializedName("cellulare")
            val cellulare: String? = "",
            @SerializedName("cognome")
            val cognome: String = "",
            @SerializedName("dataAl")
            val dataAl: String? = "",
            @SerializedName("dataDal")
            val dataDal: String = "",
            @SerializedName("dataRevoca")
            val dataRevoca: String? = "",
            @SerializedName("dataScadenza")
            val dataScadenza: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = "",
            @SerializedName("distretto")
            val distretto: String? = "",
            @SerializedName("email")
            val email: String? = "",
            @SerializedName("fa")
            val fa: String? = "",
            @SerializedName("fiscalCode")
            val fiscalCode: String = "",
            @SerializedName("indirizzo")
            val indirizzo: String? = "",
            @SerializedName("ncp")
            val ncp: String? = "",
            @SerializedName("nome")
            val nome: String = "",
            @SerializedName("note")
            val note: String? = "",
            @SerializedName("telefono")
            val telefono: String? = "",
            @SerializedName("tipoMedico")
            val tipoMedico: TipoMedico? = TipoMedico()
        ) {
            // Nested inside Medici, so code outside this file refers to it as
            // ProfileResponse.Payload.Medici.TipoMedico.
            data class TipoMedico(
                @SerializedName("codice")
                val codice: String? = "",
                @SerializedName("descrizione")
                val descrizione: String? = ""
            )
        }

        // data is typed Any?, so Gson picks the runtime type from the JSON token. A string gives a
        // String, a number gives a Double, and an object gives a map, so readers must check its
        // type before use.
        data class RecuperoStorico(
            @SerializedName("consenso")
            var consenso: Boolean? = false,
            @SerializedName("data")
            val data: Any? = null
        )

        // codiceComune defaults to null here, while the matching field in Domicilio defaults to an
        // empty string. Code that compares the two addresses sees null and an empty string as
        // different.
        data class Residenza(
            @SerializedName("cap")
            val cap: String? = "",
            @SerializedName("codiceComune")
            val codiceComune: String? = null,
            @SerializedName("comune")
            val comune: String? = "",
            @SerializedName("indirizzo")
            val indirizzo: String? = "",
            @SerializedName("provincia")
            val provincia: String? = ""
        )

        // codice is compared with equals in hasToRefreshConsent. An empty string and null count as
        // a change, so the default Visibilita() differs from a block whose codice is null.
        data class Visibilita(
            @SerializedName("codice")
            var codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = ""
        )

        // The Kotlin property is named profile, but Gson reads it from the JSON key profilo set by
        // SerializedName. All six date fields default to null, while the other strings default to
        // an empty string.
        data class Delega(
            @SerializedName("tipo")
            val tipo: String? = "",
            @SerializedName("stato")
            val stato: String? = "",
            @SerializedName("profilo")
            val profile: Profilo? = Profilo(),
            @SerializedName("nome")
            val nome: String? = "",
            @SerializedName("cognome")
            val cognome: String? = "",
            @SerializedName("codiceFiscale")
            val codiceFiscale: String? = "",
            @SerializedName("indirizzo")
            val indirizzo: String? = "",
            @SerializedName("dataRichiesta")
            val dataRichiesta: String? = null,
            @SerializedName("dataInizio")
            val dataInizio: String? = null,
            @SerializedName("dataFine")
            val dataFine: String? = null,
            @SerializedName("dataRevoca")
            val dataRevoca: String? = null,
            @SerializedName("dataRifiuto")
            val dataRifiuto: String? = null
        )

        // Dates are kept as the raw strings from the JSON, and nothing in this class parses or
        // checks inizioValidita or fineValidita.
        data class Esenzione(
            @SerializedName("codice")
            val codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = "",
            @SerializedName("inizioValidita")
            val inizioValidita: String? = "",
            @SerializedName("fineValidita")
            val fineValidita: String? = "",
            @SerializedName("ausl")
            val ausl: String? = ""
        )

        // Referenced through Medici.ambulatori. Each day field is stored as an unparsed string,
        // and a missing day defaults to an empty string.
        data class Ambulatorio(
            @SerializedName("indirizzo")
            val indirizzo: String? = "",
            @SerializedName("telefono")
            val telefono: String? = "",
            @SerializedName("lunedi")
            val lunedi: String? = "",
            @SerializedName("martedi")
            val martedi: String? = "",
            @SerializedName("mercoledi")
            val mercoledi: String? = "",
            @SerializedName("giovedi")
            val giovedi: String? = "",
            @SerializedName("venerdi")
            val venerdi: String? = "",
            @SerializedName("sabato")
            val sabato: String? = "",
            @SerializedName("domenica")
            val domenica: String? = ""
        )

        // Type of Delega.profile, always filled from the JSON key profilo. A missing key gives
        // Profilo() with both fields set to an empty string.
        data class Profilo(
            @SerializedName("codice")
            val codice: String? = "",
            @SerializedName("descrizione")
            val descrizione: String? = ""
        )
    }
}
