/*
 * Name/value pair; name defaults to "Title" and value is nullable.
 */
package calvidex.it.ersalute.model

import androidx.annotation.NonNull

data class NetworkTest(@NonNull val name: String = "Title", val value: String?)
