/*
 * Gson maps a JSON reply onto this class through the SerializedName keys, and the payload carries
 * a person's codiceFiscale, cognome, nome and dataNascita, plus nested ComuneNascita and
 * AuslAssistenza objects. Every constructor parameter has a default, so Kotlin also generates a
 * no-argument constructor; keys missing from the JSON then keep empty strings or empty objects
 * instead of null.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE

import com.google.gson.annotations.SerializedName

data class BeginRegisterResponse(

    @SerializedName("payload")
    val payload: Payload? = Payload()
):OutcomeFSE() {

    data class Payload(

        @SerializedName("auslAssistenza")
        val auslAssistenza: AuslAssistenza = AuslAssistenza(),

        @SerializedName("codiceFiscale")
        val codiceFiscale: String = "",

        @SerializedName("cognome")
        val cognome: String = "",

        @SerializedName("comuneNascita")
        val comuneNascita: ComuneNascita = ComuneNascita(),

        @SerializedName("dataNascita")
        val dataNascita: String = "",

        @SerializedName("nome")
        val nome: String = ""
    ) {
        /**
         * codCatasto, provincia and statoComune are typed Any, so Gson fills them with its generic
         * shapes (map, string, number or null), and callers must check the type before use.
         */
        data class ComuneNascita(

            @SerializedName("codCatasto")
            val codCatasto: Any = Any(),

            @SerializedName("codIstat")
            val codIstat: String = "",

            @SerializedName("descrizione")
            val descrizione: String = "",

            @SerializedName("provincia")
            val provincia: Any = Any(),

            @SerializedName("statoComune")
            val statoComune: Any = Any()
        )

        data class AuslAssistenza(

            @SerializedName("codice")
            val codice: String = "",

            @SerializedName("descrizione")
            val descrizione: String = ""
        )
    }
}
