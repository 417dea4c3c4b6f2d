/*
 * Mutable counterpart of Risultato with the same fields and defaults, except that both date fields
 * start null rather than empty and esiti defaults to null.
 */
package calvidex.it.ersalute.model.monitoring

data class SerologicalTestTemp(
    var dataRilevamento: String? = null,
    var oraRilevamento: String? = null,
    var codicePrestazione: String? = "4724.001",
    var descrizionePrestazione: String? = "VIRUS COVID19 ANTICORPI IgG+IgM TEST RAPIDO",
    var valido: Boolean? = true,
    var esiti: Esiti? = null,
    var allegati: List<Allegato>? = emptyList()
)
