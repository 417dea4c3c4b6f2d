/*
 * Builds the navigation action from the document filter screen to a document's detail screen,
 * carrying the chosen document as a bundle argument under the key "document". Both constructors
 * are private, so callers get an action only through the companion factory.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

class FseDocumentsFilterFragmentDirections private constructor() {
  private data class ActionFseDocumentsFilterFragmentToFseDocumentDetailFragment(
    val document: DocumentFSE
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_fseDocumentsFilterFragment_to_fseDocumentDetailFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable is checked before Serializable, so a type implementing both is stored as
      // Parcelable. If neither applies, the exception is thrown when the navigation component
      // reads the arguments, not when the action is created.
      if (Parcelable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
        result.putParcelable("document", this.document as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(DocumentFSE::class.java)) {
        result.putSerializable("document", this.document as Serializable)
      } else {
        throw UnsupportedOperationException(DocumentFSE::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionFseDocumentsFilterFragmentToFseDocumentDetailFragment(document: DocumentFSE):
        NavDirections = ActionFseDocumentsFilterFragmentToFseDocumentDetailFragment(document)
  }
}
