/*
 * Gson model of a birth municipality, carrying its codes, name, province and status as a
 * ResourceFSE.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

/**
 * Only codIstat and descrizione default to empty strings. The other three fields default to null.
 */
data class ComuneNascitaFSE (

        @SerializedName("codCatasto")
        val codCatasto: String? = null,

        @SerializedName("codIstat")
        val codIstat: String = "",

        @SerializedName("descrizione")
        val descrizione: String = "",

        @SerializedName("provincia")
        val provincia: String? = null,

        @SerializedName("statoComune")
        val statoComune: String? = null) : ResourceFSE()
