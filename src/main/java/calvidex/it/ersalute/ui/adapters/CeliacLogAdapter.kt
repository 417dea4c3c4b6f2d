package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.CeliacLogResponse
import calvidex.it.ersalute.utils.formatToDefaultString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter relativo alla RecyclerView del Diario Celiachia.
 * Gestisce i dettagli di ciascuna riga (data, importo, punto vendita, annullamento)
 *
 * @param dataSet - Elementi di cui è costituita la lista
 */
class CeliacLogAdapter(
    private val dataSet: List<CeliacLogResponse.Payload.Result>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The anonymous holder caches no views, so every bind looks up its TextViews again with
     * findViewById.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_celiac_log, parent, false)
        ) {}

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.apply {
            val result = dataSet[position] // Recupero l'elemento dal dataset
            // A new formatter is built on each bind, so no SimpleDateFormat instance is shared
            // between calls.
            val dataFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            // A missing or malformed date falls back to the current date
            val date = try { dataFormat.parse(result.data.orEmpty()) } catch (e: ParseException) { null }
            findViewById<TextView>(R.id.text_data).text = (date ?: Date()).formatToDefaultString()
            // Le righe sotto aggiornano importo, punto vendita e stato di annullamento
            val importo = "€ ${result.importo}"
            findViewById<TextView>(R.id.text_price).text = importo
            findViewById<TextView>(R.id.text_shopping_point).text = result.puntoVendita
            // INVISIBLE keeps the label's space, so row layout is the same whether or not the item
            // is cancelled. A null annullata counts as not cancelled.
            findViewById<TextView>(R.id.label_canceled).visibility =
                if (result.annullata == true) View.VISIBLE else View.INVISIBLE
        }
    }
}
