/*
 * Shows the user's health-record documents in three tabs (all, favorites, archived), fed by a view
 * model shared at activity scope. Each observed state pushes its list into the pager adapter under
 * a fixed index: 1 for the all/filtered list, 2 for favorites and 3 for archived. Observers
 * complete each event once it has been used. The adapter callback either requests the next page or
 * stores the selection and opens the detail screen. The refresh flag ties these together: it is
 * set when a page is requested, so the next filter result is appended rather than replacing the
 * list.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ViewPagerFseAdapter
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class FseDocumentsFragment : BaseFragment() {
  private lateinit var tabs: TabLayout
  private lateinit var viewpager: ViewPager2
  private lateinit var viewpagerAdapter: ViewPagerFseAdapter

  private var documentsViewModel: DocumentsViewModel? = null
  private var refresh: Boolean = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_fse_documents, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val tabTitles = listOf(
        getString(R.string.all_label),
        getString(R.string.favorites_label),
        getString(R.string.archived_label)
    )

    // A null document requests the next page of results
    val actionListener: (DocumentFSE?, Int) -> Unit = { document, id ->
      if (document == null) {
        // The next link is read from the last list result. If it is null, nothing runs and refresh
        // stays false.
        val nextLink = documentsViewModel?.peekListDocumentResult()?.payload?.links?.next
        nextLink?.run {
          refresh = true
          documentsViewModel?.getFilteredUserDocumentsFSE(this)
        }
      } else {
        // The document and position are stored before navigating. The position is read back in
        // onConfigureTab as the pager page to restore.
        documentsViewModel?.setSelectedDocument(document)
        documentsViewModel?.setSelectedDocumentPosition(id)

        findNavController().navigate(
            FseDocumentsFragmentDirections.goToFseDocumentDetail(document)
        )
      }
    }

    viewpagerAdapter = ViewPagerFseAdapter(tabTitles, mutableListOf(), mutableListOf(), mutableListOf(), actionListener)
    // The view model is scoped to the activity, so other screens obtaining it this way share its
    // state. If there is no activity, it stays null and every safe call below does nothing.
    activity?.let { owner ->
      val factory = AndroidViewModelFactory()
      documentsViewModel = ViewModelProvider(owner, factory).get(DocumentsViewModel::class.java)
    }

    documentsViewModel?.documentsFSEstate?.observe(viewLifecycleOwner, Observer {
      val data = it.value
      // More pages are signalled only when the next link is non-null and non-blank. For example, a
      // null link gives null and falls back to false, and "" makes isNullOrBlank true, so the flag
      // is false.
      viewpagerAdapter.updateDataset(documentsViewModel?.peekListDocumentResult()?.payload?.links?.next?.isNullOrBlank()?.not()
          ?: false, data.toMutableList(), 1)

      it.complete()
    })

    documentsViewModel?.filterDocumentsFSEState?.observe(viewLifecycleOwner, Observer {
      // Only pending events are handled. With refresh set, the result is a further page and is
      // appended to tab 1 before the flag is cleared. Otherwise it replaces tab 1, using
      // peekDocumentResult for the next-link check.
      if(it.isPending()){
        val data = it.value
        if(refresh){
          refresh = false
          viewpagerAdapter.appendDataset(documentsViewModel?.peekDocumentResult()?.payload?.links?.next?.isNullOrBlank()?.not()
            ?: false, data.toMutableList(), 1)
          it.complete()
        }else{
          viewpagerAdapter.updateDataset(documentsViewModel?.peekDocumentResult()?.payload?.links?.next?.isNullOrBlank()?.not()
            ?: false, data.toMutableList(), 1)
          it.complete()
        }
      }
    })

    documentsViewModel?.favoriteDocumentFSEState?.observe(viewLifecycleOwner, Observer {
      val data = it.value
      // Favorites and archived always pass false, so those tabs never signal more pages.
      viewpagerAdapter.updateDataset(false, data.toMutableList(), 2)

      it.complete()
    })

    documentsViewModel?.archivedDocumentsFSEstate?.observe(viewLifecycleOwner, Observer {
      val data = it.value
      viewpagerAdapter.updateDataset(false, data.toMutableList(), 3)

      it.complete()
    })

    documentsViewModel?.userMenuFilterState?.observe(viewLifecycleOwner, Observer {
      // Only a pending event navigates to the filter screen, and the event is not completed here.
      if (it.isPending()) {
        findNavController().navigate(
            FseDocumentsFragmentDirections.actionFseDocumentsFragmentToFseDocumentsFilterFragment()
        )
      }
    })

    tabs = view.findViewById(R.id.tabs)
    viewpager = view.findViewById(R.id.view_pager)
    viewpager.adapter = viewpagerAdapter

    TabLayoutMediator(
        tabs,
        viewpager,
        object : TabLayoutMediator.TabConfigurationStrategy {
          override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
            // Runs for each tab as the mediator attaches and jumps without animation to the stored
            // position, or 0 when none is set.
            viewpager.setCurrentItem(documentsViewModel?.getSelectedDocumentPosition()?.value
                ?: 0, false)
            when (position) {
              0 -> {
                tab.text = getString(R.string.all_label)
              }
              1 -> {
                tab.text = getString(R.string.favorites_label)
              }
              2 -> {
                tab.text = getString(R.string.archived_label)
              }
            }
          }
        }
    ).attach()
  }

  override fun getToolbarTitle(): String =
    getString(R.string.your_documents_label)

  override fun showHomeAsBack(): Boolean = true

  override fun uploadAction(): (() -> Unit)? = { findNavController().navigate(FseDocumentsFragmentDirections.actionFseDocumentsFragmentToFseLoadDocumentsFragment()) }

  override fun filterAction(): (() -> Unit)? = {
    documentsViewModel?.let { model ->
      val userId = uiViewModel?.peekSelectedUserId() ?: ""
      model.getUserFilterMenu(userId)
    }
  }
}
