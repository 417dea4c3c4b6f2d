/*
 * Mutable holder of six flags defaulting to false, two date-string lists defaulting to empty, and
 * sintomiUltimoMese, which alone starts null.
 */
package calvidex.it.ersalute.model.monitoring

data class MedicalHistoryDataTemp(
    var F: Boolean? = false,
    var T: Boolean? = false,
    var D1: Boolean? = false,
    var D2: Boolean? = false,
    var PP: Boolean? = false,
    var AO: Boolean? = false,
    var sintomiUltimoMese: Boolean? = null,
    var dateEsposizioni: List<String>? = emptyList(),
    var dateFamiliareSintomi: List<String>? = emptyList()
)
