/*
 * Shows each DocumentFSE in the list as a card with its name, an optional expiry date and its
 * codiceNRE drawn as CODE_128 barcodes with the text printed under each. Every bind clears the
 * barcode area and rebuilds its image and text views from the document. Documents in the "PDEMB"
 * category get the whole code in one wider barcode, and the second barcode is hidden. Every other
 * document has its code split after the fifth character into two barcodes.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.utils.encodeAsBitmap
import calvidex.it.ersalute.utils.toPx

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ViewPagerHorizontalCardsPrescriptionAdapter(private val list: List<DocumentFSE>) :
    RecyclerView.Adapter<ViewPagerHorizontalCardsPrescriptionAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_prescriptions_cards, parent, false)
        )
    }

    /**
     * Each call appends four new views to the barcode container: an image and a caption for the
     * main code, then an image and a caption for the right part.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val doc = list[position]
        //barcode
        val barcodeContainer = view.findViewById<LinearLayout>(R.id.card_barcode)
        // Holders are recycled, so without this the barcodes of earlier bindings would pile up
        // under the new ones.
        barcodeContainer.removeAllViews()

        val prescriptionName = view.findViewById<TextView>(R.id.prescription_name)
        prescriptionName.text = doc.name

        // The server sends the expiry as year-month-day. It is shown as the day number, then the
        // month name and year in the device locale with the first letter capitalised.
        val formatterDataScadenzaFromServer = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val formatter = SimpleDateFormat("dd", Locale.getDefault())
        val formatterMonth = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        if (doc.dataScadenza != null) {
            val date = formatterDataScadenzaFromServer.parse(doc.dataScadenza!!) ?: Date()
            val day = formatter.format(date)
            val month = formatterMonth.format(date)

            view.findViewById<TextView>(R.id.prescription_date).text =
                "Da utilizzare entro il: $day ${month.capitalize()}"
        }


        // A non-null codiceNRE needs at least five characters. For example, "ABCDE12345" splits
        // into "ABCDE" and "12345".
        val codiceBarcodeLeft = doc.codiceNRE?.substring(0, 5)
        val codiceBarcodeRight = doc.codiceNRE?.substring(5)


        val isRicettaElettronica = doc.category == "PDEMB"
        // Sizes are given in dp and turned into pixels, so barcodes keep the same physical size
        // across screen densities.
        var widthBarcode = 152.toPx().toInt()
        var mainCode7Digits = codiceBarcodeLeft

        // electronic prescriptions show the whole code in a single wider barcode
        if (isRicettaElettronica) {
            widthBarcode = 264.toPx().toInt()
            mainCode7Digits = doc.codiceNRE
        }



        val barcodeLeft = ImageView(view.context)
        // If encoding fails, the stack trace is printed and the ImageView is still added, but with
        // no image.
        try {
            barcodeLeft.setImageBitmap(
                encodeAsBitmap(
                    mainCode7Digits,
                    BarcodeFormat.CODE_128,
                    widthBarcode,
                    56.toPx().toInt()
                )
            )
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        barcodeContainer.addView(barcodeLeft)

        val codiceDescLeft = TextView(view.context)
        codiceDescLeft.gravity = Gravity.CENTER_HORIZONTAL
        codiceDescLeft.text = mainCode7Digits

        val layoutParams = barcodeContainer.layoutParams
        // The container's own params are copied so the caption gets a 40dp bottom margin, which
        // spaces it from the second barcode.
        val params = ViewGroup.MarginLayoutParams(layoutParams)
        params.setMargins(0, 0, 0, 40.toPx().toInt())
        codiceDescLeft.layoutParams = params
        barcodeContainer.addView(codiceDescLeft)

        // This barcode is built and added even for "PDEMB" documents, where it is then hidden.
        val barcodeRight = ImageView(view.context)
        try {
            barcodeRight.setImageBitmap(
                encodeAsBitmap(
                    codiceBarcodeRight,
                    BarcodeFormat.CODE_128,
                    236.toPx().toInt(),
                    56.toPx().toInt()
                )
            )
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        barcodeContainer.addView(barcodeRight)
        val codiceDescRigth = TextView(view.context)
        codiceDescRigth.gravity = Gravity.CENTER_HORIZONTAL
        codiceDescRigth.text = codiceBarcodeRight
        barcodeContainer.addView(codiceDescRigth)

        // INVISIBLE rather than GONE keeps the hidden barcode's space, so cards of both kinds keep
        // the same height.
        barcodeRight.visibility = if (isRicettaElettronica) View.INVISIBLE else View.VISIBLE
        codiceDescRigth.visibility = if (isRicettaElettronica) View.INVISIBLE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return list.size
    }

}
