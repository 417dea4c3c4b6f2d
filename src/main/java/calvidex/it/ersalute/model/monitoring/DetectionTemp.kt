/*
 * Mutable holder of eight nullable string fields and two nullable flags; every property has a
 * default, so an empty instance can be built and filled later.
 */
package calvidex.it.ersalute.model.monitoring

data class DetectionTemp(
    var codiceFiscale: String? = null,
    var numeroTelefono: String? = null,
    var tesseraSanitaria: String? = null,
    var codiceAsl: String? = null,
    var codiceRuolo: String? = null,
    var descAltroRuolo: String? = null,
    var cap: String? = null,
    var luogo: String? = null,
    var gGisVisible: Boolean? = false,
    var oGisVisible: Boolean? = false
)
