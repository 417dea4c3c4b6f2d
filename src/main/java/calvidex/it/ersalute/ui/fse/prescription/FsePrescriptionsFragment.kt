/*
 * Shows the selected user's prescriptions as a paging card carousel, plus a CODE_128 barcode of
 * the selected user id. onViewCreated first configures the ViewPager2 so neighbouring cards peek
 * in and shrink. It then gets the activity-scoped DocumentsViewModel and observes its documents
 * state. Each emission replaces the adapter, refreshes the user id and name, and switches between
 * an empty-state text and the prescription group, rebuilding the barcode only when the list is
 * non-empty.
 */
package calvidex.it.ersalute.ui.fse.prescription

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ViewPagerHorizontalCardsPrescriptionAdapter
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.utils.encodeAsBitmap
import calvidex.it.ersalute.utils.toPx
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException

import kotlin.math.abs

class FsePrescriptionsFragment : BaseFragment() {

    private lateinit var viewpager: ViewPager2
    private var documentsViewModel: DocumentsViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fse_prescriptions, container, false)
    }

    override fun getToolbarTitle(): String =
        getString(R.string.drugs_to_be_withdrawn_label)

    override fun showHomeAsBack() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewpager = view.findViewById(R.id.view_pager)

        (+30).toPx().let { offsetPx ->
            (+0).toPx().let { pageMarginPx ->
                viewpager.apply {
                    // With padding and child clipping off, side pages drawn outside the current
                    // page's bounds stay visible. An offscreenPageLimit of 3 keeps neighbours laid
                    // out so the transformer has pages to move.
                    clipToPadding = false
                    clipChildren = false
                    offscreenPageLimit = 3
                    // Shifts neighbouring pages so they peek in from the sides, scaled down
                    setPageTransformer { page, position ->
                        val viewPager = page.parent.parent as ViewPager2
                        // Position is 0 for the centred page and 1 or -1 for its neighbours. With
                        // offsetPx at 30 dp and a zero margin, a page at position 1 shifts by -(60
                        // dp in pixels), pulling it toward the centre.
                        val offset = position * -(2 * offsetPx + pageMarginPx).toFloat()

                        page.elevation = (+12).toPx().toFloat()

                        val in_visibleScale = 0.38f
                        // Scale falls with the distance between the page centre and the viewport
                        // centre. A centred page gets 1 - 0 - 0.2 = 0.8, and a page one viewport
                        // width away gets 1 - 0.38 - 0.2 = 0.42.
                        val scale = 1 - abs((page.left - viewPager.scrollX + page.measuredWidth/2 - viewPager.measuredWidth/2) * in_visibleScale / viewPager.measuredWidth ) - 0.2f

                        // Scale reaches zero past about 2.1 viewport widths, where (1 - 0.2) /
                        // 0.38 ≈ 2.1. Those pages keep whatever scale they last had.
                        if (scale > 0) {
                            page.scaleX = scale
                            page.scaleY = scale
                        }

                        if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                            // In right-to-left layouts the shift is mirrored, so neighbours still
                            // move toward the centre.
                            page.translationX =
                                    if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) -offset
                                    else offset

                        } else {
                            page.translationY = offset
                        }
                    }
                }
            }
        }


        activity?.let {
            // Because the ViewModel is scoped to the activity, the instance is shared across that
            // activity. Without an activity it stays null, and no observer is registered below.
            documentsViewModel = ViewModelProviders.of(it, AndroidViewModelFactory()).get(
                DocumentsViewModel::class.java)
        }

        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed.
        documentsViewModel?.documentsFSEstate?.observe(viewLifecycleOwner, Observer
        { event ->
            event.complete()
            viewpager.adapter = ViewPagerHorizontalCardsPrescriptionAdapter(event.value)

            view.findViewById<TextView>(R.id.text_fiscalcode).text = uiViewModel?.peekSelectedUserId()
            view.findViewById<TextView>(R.id.title_name).text = uiViewModel?.peekSelectedUser()?.getUserFullName()


            if(event.value.isEmpty()) {
                view.findViewById<TextView>(R.id.empty_state_text).visibility = View.VISIBLE
                view.findViewById<Group>(R.id.group_prescription).visibility = View.GONE
            }else{
                view.findViewById<TextView>(R.id.empty_state_text).visibility = View.GONE
                view.findViewById<Group>(R.id.group_prescription).visibility = View.VISIBLE

                val linearLayout = view.findViewById<LinearLayout>(R.id.barcode_user)
                // Removing old views first keeps a single barcode when the observer fires again.
                linearLayout.removeAllViews()

                val fiscalCode = uiViewModel?.peekSelectedUserId()

                    val barcode = ImageView(view.context)

                    try {
                        // The 320 by 48 sizes are converted to pixels. A WriterException is only
                        // printed, and the ImageView is still added below, with no bitmap.
                        barcode.setImageBitmap(encodeAsBitmap(contentsToEncode = fiscalCode, // customer data
                            format = BarcodeFormat.CODE_128, // barcode format
                            img_width = 320.toPx().toInt(),
                            img_height = 48.toPx().toInt()))
                    } catch (e: WriterException) {e.printStackTrace()}

                    linearLayout.addView(barcode)
            }
        })

    }
}
