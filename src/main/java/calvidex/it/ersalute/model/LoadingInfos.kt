package calvidex.it.ersalute.model

/**
 * Loading state together with the text shown while loading.
 */
data class LoadingInfos(val loading: Boolean, val description: String = "Caricamento...")
