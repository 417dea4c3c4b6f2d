/*
 * Holds the serological test being edited and a captured bitmap in two MutableLiveData, and
 * exposes each one wrapped in Editing through Transformations.map. Observers of the mapped
 * LiveData get a new Editing each time the matching setter changes the source value. The test
 * setter must run on the main thread. The image setter can be called from any thread.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.model.monitoring.Editing
import calvidex.it.ersalute.model.monitoring.SerologicalTestTemp

import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

class SerologicalTestViewModel @Inject constructor(applicationContext: Application) :
    AndroidViewModel(applicationContext) {
    val serologicalTestTemp = MutableLiveData<SerologicalTestTemp>()
    /**
     * The mapping runs only while this LiveData has an active observer. Each new value, including
     * null passed through setSerologicalTestTemp, is wrapped in a fresh Editing.
     */
    val serologicalTestTempState: LiveData<Editing<SerologicalTestTemp>> = Transformations.map(serologicalTestTemp) {
        Editing(it)
    }

    private val imageLiveData = MutableLiveData<Bitmap>()
    val imageState: LiveData<Editing<Bitmap>> = Transformations.map(imageLiveData) {
        Editing(it)
    }

    /**
     * setValue dispatches synchronously and must be called on the main thread.
     */
    fun setSerologicalTestTemp(serologicalTest : SerologicalTestTemp?) = serologicalTestTemp.setValue(
        serologicalTest
    )

    /**
     * postValue is safe off the main thread. If several bitmaps are posted before the main thread
     * runs, only the last one is delivered.
     */
    fun setImage(btmp: Bitmap) = imageLiveData.postValue(btmp)
}
