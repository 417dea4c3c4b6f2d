/*
 * Gathers helpers for date and time parsing, an HTML summary of one monitoring record, bitmap
 * scaling with Base64 conversion, and saving the detection list as JSON. createSummaryText reads
 * the template.html asset on every call and fills its placeholders from three temp models. The
 * Base64 encoder and decoder use the same DEFAULT flag, so a string produced by one can be read by
 * the other. storeDetections and getDetections share the "detections" preference, so getDetections
 * returns what the last store call wrote.
 */
package calvidex.it.ersalute.utils

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.model.monitoring.Detection
import calvidex.it.ersalute.model.monitoring.DetectionTemp
import calvidex.it.ersalute.model.monitoring.MedicalHistoryDataTemp
import calvidex.it.ersalute.model.monitoring.SerologicalTestTemp
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sybeto.preference.getStringPreference
import sybeto.preference.setStringPreference
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TextInputLayoutBindingAdapters {

    fun DateToCalendar(date: Date): Calendar{
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.time = date
        return calendar
    }

    /**
     * Reads the first two ":" fields as hour and minute, so "08:45" gives (8, 45). Any parse or
     * index failure, as with "8" or "ab:cd", returns the current hour and minute instead.
     */
    fun pair(initValue: String) : Pair<Int, Int> {
       return try {
            val list = initValue.split(":")
            Pair(list[0].toInt(), list[1].toInt())
        } catch (e: Exception) {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            Pair(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
            )
        }
    }

    fun createSummaryText(detectionTemp: DetectionTemp, medicalHistoryDataTemp : MedicalHistoryDataTemp, serologicalTestTemp : SerologicalTestTemp ): String{

        // The asset is opened and read on each call. `use` closes the reader even if reading
        // throws.
        val templateText = ErApplication.instance.applicationContext.assets.open("template.html").bufferedReader().use {
            it.readText()
        }

        return templateText
            //DetectionTemp
            .replace("%codiceFiscale%", detectionTemp.codiceFiscale ?: "-")
            .replace("%numeroTelefono%", detectionTemp.numeroTelefono ?: "-")
            .replace("%tesseraSanitaria%", detectionTemp.tesseraSanitaria ?: "-")
            .replace("%codiceAsl%", detectionTemp.codiceAsl ?: "-")
            .replace("%codiceRuolo%", detectionTemp.codiceRuolo ?: "-")
            .replace("%descAltroRuolo%", detectionTemp.descAltroRuolo ?: "-")
            .replace("%cap%", detectionTemp.cap ?: "-")
            .replace("%luogo%", detectionTemp.luogo ?: "-")

            //MedicalHistoryDataTemp
            .replace("%F%", if(medicalHistoryDataTemp.F == true) "SI" else "NO")
            .replace("%T%", if(medicalHistoryDataTemp.T == true) "SI" else "NO")
            .replace("%D1%", if(medicalHistoryDataTemp.D1 == true) "SI" else "NO")
            .replace("%D2%", if(medicalHistoryDataTemp.D2 == true) "SI" else "NO")
            .replace("%PP%", if(medicalHistoryDataTemp.PP == true) "SI" else "NO")
            .replace("%AO%", if(medicalHistoryDataTemp.AO == true) "SI" else "NO")
            .replace("%sintomiUltimoMese%", if(medicalHistoryDataTemp.sintomiUltimoMese == true) "SI" else "NO")
            .replace("%sintomiUltimoMese%", if(medicalHistoryDataTemp.sintomiUltimoMese == true) "NO" else "SI")
            .replace("%dateEsposizioni%", if(medicalHistoryDataTemp.dateEsposizioni.toString().replace("[", "").replace("]", "").isEmpty()) "-" else medicalHistoryDataTemp.dateEsposizioni.toString().replace("[", "").replace("]", ""))
            .replace("%dateFamiliareSintomi%", if(medicalHistoryDataTemp.dateFamiliareSintomi.toString().replace("[", "").replace("]", "").isEmpty()) "-" else medicalHistoryDataTemp.dateFamiliareSintomi.toString().replace("[", "").replace("]", ""))

            //SerologicalTestTemp
            .replace("%dataRilevamento%", if(serologicalTestTemp.dataRilevamento.isNullOrEmpty()) "-" else serologicalTestTemp.dataRilevamento.toString().replace("[", "").replace("]", ""))
            .replace("%oraRilevamento%", if(serologicalTestTemp.oraRilevamento.isNullOrEmpty()) "-" else serologicalTestTemp.oraRilevamento.toString())
            .replace("%valido%", if(serologicalTestTemp.valido == true) "VALIDO" else "NON VALIDO")
            .replace("%IgG%", if(serologicalTestTemp.esiti?.IgG == true) "POSITIVO" else "NEGATIVO")
            .replace("%IgM%", if(serologicalTestTemp.esiti?.IgM == true) "POSITIVO" else "NEGATIVO")
            .replace("%foto%", if (serologicalTestTemp.allegati != null && serologicalTestTemp.allegati!!.isNotEmpty() && serologicalTestTemp.allegati!![0]?.value?.isNotEmpty() == true) "PRESENTE" else "ASSENTE")
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change. For example, 200x100 resized to
     * 100x100 gives scale factors 0.5 and 1.0.
     */
    fun Bitmap.getResizedBitmap(newWidth: Int, newHeight: Int): Bitmap {
        val width = this.width
        val height = this.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        // The last argument, false, turns off bilinear filtering during scaling.
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
    }

    fun Bitmap.convertImageFileToBase64(): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        this.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    fun String.decodeBase64ToImg(): Bitmap {
        // Expects the DEFAULT-flag encoding produced by convertImageFileToBase64.
        val decodedString = Base64.decode(this, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    fun storeDetections(context: Context, detections : ArrayList<Detection>) {
        val data = Gson().toJson(detections)
        // Replaces the whole stored list with the serialized one.
        ErApplication.instance.applicationContext.setStringPreference("detections", data)
    }

    fun getDetections(context: Context) :ArrayList<Detection>{
        // When nothing is stored yet, the "[]" default makes the method return an empty list.
        val detectionsAsString = ErApplication.instance.applicationContext.getStringPreference("detections", "[]") ?: "[]"
        // The TypeToken keeps the element type, so Gson builds Detection objects instead of
        // generic maps.
        val type = object : TypeToken<List<Detection?>?>() {}.type

        return Gson().fromJson(detectionsAsString, type)
    }

}
