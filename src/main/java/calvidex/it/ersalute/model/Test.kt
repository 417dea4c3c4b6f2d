/*
 * Room entity keyed by title (default "Title"); subtitle is nullable.
 */
package calvidex.it.ersalute.model

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Test(@PrimaryKey @NonNull val title: String = "Title", val subtitle: String?)
