/*
 * Holds the detection being edited and the latest scan result as observable state, and wraps each
 * new value in Editing for observers of the state fields.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.model.monitoring.DetectionTemp
import calvidex.it.ersalute.model.monitoring.Editing

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

class DetectionViewModel @Inject constructor(applicationContext: Application) : AndroidViewModel(applicationContext) {

    val detectionTemp = MutableLiveData<DetectionTemp>()
    val detectionTempState: LiveData<Editing<DetectionTemp>> = Transformations.map(detectionTemp) { Editing(it) }

    fun setDetectionTemp(detection: DetectionTemp?) {
        // This uses setValue, so callers must be on the main thread, and observers get the new
        // value at once.
        detectionTemp.value = detection
    }

    private val scanLiveData = MutableLiveData<Pair<String, String>>()
    val scanState: LiveData<Editing<Pair<String, String>>> = Transformations.map(scanLiveData) { Editing(it) }

    fun setScan(format: String?, contents: String?) {
        // postValue can be called from any thread. A null format or contents becomes an empty
        // string, so the pair never holds nulls.
        scanLiveData.postValue(Pair(format ?: "", contents ?: ""))
    }
}
