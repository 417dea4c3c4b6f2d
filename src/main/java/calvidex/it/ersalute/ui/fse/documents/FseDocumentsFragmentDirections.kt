/*
 * Builds the NavDirections that move navigation away from the documents screen. One carries a
 * DocumentFSE as the "document" argument in a Bundle, and the other two carry only an action id.
 * The private constructor and the private argument class leave the companion factories as the way
 * to get instances.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import java.io.Serializable

class FseDocumentsFragmentDirections private constructor() {

    private data class GoToFseDocumentDetail(val document: DocumentFSE) : NavDirections {
        override fun getArguments(): Bundle = Bundle().apply {
            // Parcelable is checked before Serializable. A type that is neither throws here,
            // inside getArguments, so the error surfaces when navigation reads the arguments, not
            // when the directions are created.
            if (Parcelable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
                putParcelable("document", document as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
                putSerializable("document", document as Serializable)
            } else {
                throw UnsupportedOperationException(DocumentFSE::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
        }

        override fun getActionId(): Int = R.id.goToFseDocumentDetail
    }

    companion object {
        /**
         * Being a data class, two directions built for equal documents compare equal.
         */
        fun goToFseDocumentDetail(document: DocumentFSE): NavDirections =
                GoToFseDocumentDetail(document)

        fun actionFseDocumentsFragmentToFseLoadDocumentsFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_fseDocumentsFragment_to_fseLoadDocumentsFragment)

        fun actionFseDocumentsFragmentToFseDocumentsFilterFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_fseDocumentsFragment_to_fseDocumentsFilterFragment)
    }
}
