/*
 * Moves file bytes into app storage and hands them to other apps. PDF bytes and base64 payloads
 * are written to disk and opened in a viewer through a FileProvider content URI with read
 * permission, and content or file URIs are copied into the app's external files folder. Names
 * taken from a payload or URI pass through resolveInside before any file is created. The viewer
 * helpers anchor their Snackbar messages on the activity_root layout.
 */
package calvidex.it.ersalute.utils

import calvidex.it.ersalute.R
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Base64
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import calvidex.it.ersalute.model.fse.FileDocumentFSE
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Runs only after both storage permissions are granted, then overwrites promemoria.pdf in the
 * app's external Downloads folder with body and opens it in a PDF viewer.
 */
fun FragmentActivity.writeResponseBodyToDisk(body: ByteArray) =
    runWithPermissions(
        (Manifest.permission.WRITE_EXTERNAL_STORAGE),
        (Manifest.permission.READ_EXTERNAL_STORAGE)
    ) {
        try {
            val pdfFile = File(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/promemoria" + ".pdf"
            )

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                inputStream = ByteArrayInputStream(body)
                outputStream = FileOutputStream(pdfFile)

                // The body itself is used as the read buffer, so the loop runs once for a non-empty body
                while (true) {
                    // An empty body makes the first read return -1, so an empty promemoria.pdf is
                    // created but no Snackbar shows and no viewer starts.
                    val read = inputStream.read(body)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(body, 0, read)

                    val root = findViewById<ConstraintLayout>(R.id.activity_root)
                    Snackbar.make(root, "File promemoria.pdf scaricato", Snackbar.LENGTH_LONG)
                        .show()

                    val file = File(
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/promemoria" + ".pdf"
                    )
                    try {
                        val pdfIntent = Intent(Intent.ACTION_VIEW)
                        pdfIntent.setDataAndType(
                            FileProvider.getUriForFile(
                                this,
                                applicationContext.packageName + ".provider",
                                file
                            ), "application/pdf"
                        )
                        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        // Read permission on the content URI lets the viewer open the file without
                        // holding storage permissions itself.
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(pdfIntent)
                    } catch (e: ActivityNotFoundException) {
                        Snackbar.make(root, "No PDF reader found to open this file.", Snackbar.LENGTH_LONG)
                            .show()
                    }
                }

                outputStream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // The streams are closed even when writing fails, and IOException is only logged,
                // so the caller sees no failure.
                inputStream?.close()

                outputStream?.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

fun FragmentActivity.openFileIntent(fileFSE: FileDocumentFSE){
    val fileName = fileFSE.payload.filename
    // Malformed base64 throws IllegalArgumentException, which the IOException handler below does
    // not catch.
    val myByteArray: ByteArray = Base64.decode(fileFSE.payload.bytes, Base64.DEFAULT)
    val tempFile: File
    try {
        // A name that resolves outside cacheDir, such as ../x, or an empty name makes
        // resolveInside throw, and the method then returns silently without opening anything.
        tempFile =
            resolveInside(this.cacheDir, fileName)
        val fos = FileOutputStream(tempFile)
        fos.write(myByteArray)
        fos.flush()
        fos.close()


        try {
            val fileIntent = Intent(Intent.ACTION_VIEW)
            fileIntent.setDataAndType(
                FileProvider.getUriForFile(
                    this,
                    this.applicationContext.packageName + ".provider",
                    tempFile
                ), fileFSE.payload.contentType
            )
            fileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this.startActivity(fileIntent)
        } catch (e: ActivityNotFoundException) {
            val root =
                this.findViewById<ConstraintLayout>(R.id.activity_root)
            Snackbar.make(root, "Nessuna applicazione trovata per aprire il file ${fileFSE.payload.filename}", Snackbar.LENGTH_LONG)
                .show()
        }

    } catch (e: IOException) {
        // Error while creating file
    }
}

/**
 * Copies the data behind uri into the app's external files folder under the source file name and
 * returns the copy; IOException from the copy or from an invalid name reaches the caller.
 */
fun Context.getFile(uri: Uri): File? {

    val destinationFilename: File

    /**
     * Obtain the filename without the path either on the content or file.
     */
    val filename =
        if (uri.scheme.equals("content")) {
            var result = ""
            if (uri.scheme.equals("content")) {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val tempFilename =
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        result = tempFilename
                    } else {
                        result = ""
                    }
                }
            }
            // Falls back to the last path segment when the provider returns no cursor or no row,
            // so the path /docs/2/report.pdf gives report.pdf.
            if (result == "") {
                val path: String = uri.path ?: ""
                val cut = path.lastIndexOf('/')
                if (cut != -1) {
                    result = path.substring(cut + 1)
                } else {
                    result = path
                }
            }
            Pair<InputStream?, String>(contentResolver.openInputStream(uri), result)
        } else {
            /**
             * Get filename from file.
             */
            val copyFile = File(uri.path)
            val result = copyFile.inputStream()
            val path: String = uri.path ?: ""
            val cut = path.lastIndexOf('/')
            Pair(result, if (cut != -1) path.substring(cut + 1) else path)
        }

    val inputStream = filename.first
    val filenameString = filename.second
    destinationFilename = resolveInside(getExternalFilesDir(null), filenameString)

    // A null stream from the resolver ends in an exception here; the stream is closed after the copy.
    inputStream!!.use { destinationFilename.copyInputStreamToFile(it) }

    return destinationFilename
}

/**
 * Returns base/name only when its canonical path lies strictly below the canonical path of base.
 * For base /data/cache, sub/a.pdf passes, while ../a.pdf resolves to /data/a.pdf and an empty name
 * resolves to base itself, so both throw. A null base is measured against the working directory.
 */
@Throws(IOException::class)
private fun resolveInside(base: File?, name: String): File {
    val target = File(base, name)
    val basePath = (base ?: File("")).canonicalPath
    // The added separator stops a sibling such as /data/cache2 from matching the prefix
    // /data/cache.
    if (!target.canonicalPath.startsWith(basePath + File.separator)) {
        throw IOException("Invalid file name: $name")
    }
    return target
}

/**
 * Creates or truncates this file and copies the stream into it; only the output is closed here,
 * and the input is left to the caller.
 */
@Throws(IOException::class)
fun File.copyInputStreamToFile(inputStream: InputStream) {
    this.outputStream().use { fileOut ->
        inputStream.copyTo(fileOut)
    }
}

/**
 * Removes the cache directory and everything in it; errors are only logged and the result of
 * deleteDir is dropped.
 */
fun Context.deleteAppCache() {
    try {
        deleteDir(cacheDir)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Deletes depth first and returns false at the first entry it cannot delete, leaving later entries
 * in place; a null or missing path gives false.
 */
private fun deleteDir(dir: File?): Boolean {
    return if (dir != null && dir.isDirectory) {
        val children = dir.list()
        if (children != null) {
            for (child in children) {
                if (!deleteDir(File(dir, child))) {
                    return false
                }
            }
        }
        dir.delete()
    } else dir != null && dir.isFile && dir.delete()
}
