package calvidex.it.ersalute.ui.adapters

/**
 * Page positions of the settings profile pager, in display order.
 */
const val DATI = 0
const val MEDICI = 1
const val CONSENSI = 2
const val DELEGHE = 3

/**
 * Flag values for the consent and delivery sections.
 */
const val FLAG_CONSENSI = "consensi"
const val FLAG_CONSEGNA = "consegna"
