/*
 * Shows operation log entries, each with a formatted date, an operation type and an action. Each
 * bind parses the entry's data text with a local-time pattern that has a literal T between date
 * and time. It then prints the result through formatToDefaultString. tipo and azione are shown as
 * they are.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.OperationLogResponse
import calvidex.it.ersalute.utils.formatToDefaultString

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OperationsLogAdapter(
    private val dataSet: List<OperationLogResponse.Payload.Result>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_operations_log, parent, false)

        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun getItemCount(): Int {

        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val view = holder.itemView

        with(dataSet[position]) {

            // A new formatter is built on every bind and uses the device's default time zone.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

            // Missing or malformed dates fall back to the current date
            val date = try {
                // A null data becomes an empty string, which throws ParseException and so gives
                // null. Text after the seconds, such as a fraction or a zone suffix, is ignored by
                // this parse.
                formatter.parse(this.data ?: "")
            } catch (e: ParseException) {
                null
            }

            view.findViewById<TextView>(R.id.text_data).text = (date ?: Date()).formatToDefaultString()

            view.findViewById<TextView>(R.id.text_operation_type).text = this.tipo

            view.findViewById<TextView>(R.id.text_action).text = this.azione
        }
    }
}
