package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Una risposta include quanto segue:
 *  - dataRilevamento: Indica la data a cui si riferisce la rilevazione realizzata dall'operatore
 *  - oraRilevamento: Indica l'ora a cui si riferisce la rilevazione realizzata dall'operatore
 *  - codicePrestazione: Identifica la tipologia del test
 *  - descrizionePrestazione: Indica il "nome comune" del test eseguito
 *  - valido: Un valore false indica che il test non può considerarsi effettuato correttamente.
 *    Per impostazione predefinita, una risposta è da considerarsi valida.
 *  - esiti: Contiene il risultato del test.
 *  - allegati: Viene inviata l’informazione relativa all’eventuale allegato
 *    presente con l’esito.
 */
data class Risultato(
    /**
     * Indica la data a cui si riferisce la rilevazione realizzata dall'operatore
     */
    @SerializedName("dataRilevamento")
    val dataRilevamento: String? = "",

    /**
     * Indica l'ora a cui si riferisce la rilevazione realizzata dall'operatore
     */
    @SerializedName("oraRilevamento")
    val oraRilevamento: String? = "",

    /**
     * Identifica la tipologia del test
     */
    @SerializedName("codicePrestazione")
    val codicePrestazione: String? = "4724.001",

    /**
     * Indica il "nome comune" del test eseguito
     */
    @SerializedName("descrizionePrestazione")
    val descrizionePrestazione: String? = "VIRUS COVID19 ANTICORPI IgG+IgM TEST RAPIDO",

    /**
     * Un valore false indica che il test non può considerarsi effettuato correttamente.
     * Per impostazione predefinita, una risposta è da considerarsi valida.
     */
    @SerializedName("valido")
    val valido: Boolean? = true,

    /**
     * Contiene il risultato del test
     */
    @SerializedName("esiti")
    val esiti: Esiti?,

    /**
     * Viene inviata l’informazione relativa all’eventuale allegato
     * presente con l’esito
     */
    @SerializedName("allegati")
    val allegati: List<Allegato>? = listOf()

) : Serializable
