/*
 * Converts the detail screen's single required argument, a DocumentFSE, to and from a Bundle under
 * the key "document". toBundle picks the put method at runtime from whichever interface
 * DocumentFSE implements. fromBundle reads the same key back and throws IllegalArgumentException
 * if the key is missing or its value is null. Both directions throw UnsupportedOperationException
 * when DocumentFSE is neither Parcelable nor Serializable.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.model.fse.DocumentFSE
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class FseDocumentDetailFragmentArgs(
    val document: DocumentFSE
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is stored as a
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
            result.putParcelable("document", this.document as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
            result.putSerializable("document", this.document as Serializable)
        } else {
            throw UnsupportedOperationException(DocumentFSE::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FseDocumentDetailFragmentArgs {
            // The class loader is set before reading so that the stored object's class can be
            // resolved when the bundle is unparcelled.
            bundle.classLoader = FseDocumentDetailFragmentArgs::class.java.classLoader
            val __document : DocumentFSE?
            if (bundle.containsKey("document")) {
                if (Parcelable::class.java.isAssignableFrom(DocumentFSE::class.java) ||
                    Serializable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
                    // bundle.get returns the value in whatever form toBundle stored it, so one
                    // cast serves both the Parcelable and the Serializable case.
                    __document = bundle.get("document") as DocumentFSE?
                } else {
                    throw UnsupportedOperationException(DocumentFSE::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected here, because the argument is
                // non-null.
                if (__document == null) {
                    throw IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue")
            }
            return FseDocumentDetailFragmentArgs(__document)
        }
    }
}
