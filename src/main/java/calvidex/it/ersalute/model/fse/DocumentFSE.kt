/*
 * Holds one document record that Gson fills from JSON using the SerializedName keys, and lets it
 * pass between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in exactly the same order and encoding. Booleans travel as ints, and the
 * nullable visibilitaModificabile carries an extra presence flag. A field added to one method must
 * go in the same place in the other.
 */
package calvidex.it.ersalute.model.fse

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default value, and createFromParcel passes its values by position, so the
 * reader's order must match this parameter list.
 */
data class DocumentFSE(
    @SerializedName("title")
    var title: String = "",
    @SerializedName("name")
    var name: String? = "",
    @SerializedName("description")
    var description: String = "",
    @SerializedName("detailDescription")
    var detailDescription: String = "",
    @SerializedName("day")
    var day: String = "",
    @SerializedName("month")
    var month: String = "",
    @SerializedName("year")
    var year: String = "",
    @SerializedName("labelStato")
    var labelStato: String? = "",
    @SerializedName("labelType")
    var labelType: String? = "",
    @SerializedName("category")
    var category: String = "",
    @SerializedName("dematerializzata")
    var dema: Boolean = false,
    @SerializedName("archiviato")
    var archiviato: Boolean = false,
    @SerializedName("codiceVisibilita")
    var codiceVisibilita: String = "",
    @SerializedName("codiceFiscale")
    var fiscalCode: String = "",
    @SerializedName("id")
    var docId: Long = 0,
    @SerializedName("origine")
    var origine: String = "",
    @SerializedName("preferito")
    var preferito: Boolean = false,
    @SerializedName("codiceNRE")
    var codiceNRE: String? = "",
    @SerializedName("dataScadenza")
    var dataScadenza: String? = "",
    @SerializedName("visibilitaModificabile")
    var visibilitaModificabile: Boolean? = null
 ) : Parcelable {

   /**
    * Zero means the parcel holds no file descriptors.
    */
   override fun describeContents() = 0

   override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
         writeString(title)
         writeString(name)
         writeString(description)
         writeString(detailDescription)
         writeString(day)
         writeString(month)
         writeString(year)
         writeString(labelStato)
         writeString(labelType)
         writeString(category)
         // Booleans are written as 1 or 0, and the reader treats any nonzero value as true.
         writeInt(if (dema) 1 else 0)
         writeInt(if (archiviato) 1 else 0)
         writeString(codiceVisibilita)
         writeString(fiscalCode)
         // A long takes a different slot than an int, so the reader must use readLong here or
         // every later field shifts.
         writeLong(docId)
         writeString(origine)
         writeInt(if (preferito) 1 else 0)
         writeString(codiceNRE)
         writeString(dataScadenza)
         // presence flag followed by the value; only a single 0 when null
         var intVal = 0
         visibilitaModificabile?.run {
            writeInt(1)
            intVal = if (this) 1 else 0
         }
         // For example, true writes 1 then 1, false writes 1 then 0, and null writes only 0, which
         // the reader maps to null.
         writeInt(intVal)
      }

   companion object {
      /**
       * JvmField exposes CREATOR as a static field, which is where the Android Parcel framework
       * looks for it.
       */
      @JvmField
      val CREATOR: Parcelable.Creator<DocumentFSE> = object : Parcelable.Creator<DocumentFSE> {
         // Reads the values back in the same order that writeToParcel wrote them.
         override fun createFromParcel(source: Parcel): DocumentFSE = with(source) {
            DocumentFSE(
               readString(), // title
               readString(), // name
               readString(), // description
               readString(), // detailDescription
               readString(), // day
               readString(), // month
               readString(), // year
               readString(), // labelStato
               readString(), // labelType
               readString(), // category
               readInt() != 0, // dema
               readInt() != 0, // archiviato
               readString(), // codiceVisibilita
               readString(), // fiscalCode
               readLong(), // docId
               readString(), // origine
               readInt() != 0, // preferito
               readString(), // codiceNRE
               readString(), // data scadenza
               run { if (readInt() != 0) readInt() != 0 else null }// visibilitita modificabile
            )
         }

         // Returns an array of nulls sized for the framework to fill.
         override fun newArray(size: Int): Array<DocumentFSE?> = arrayOfNulls(size)
      }
   }
}
