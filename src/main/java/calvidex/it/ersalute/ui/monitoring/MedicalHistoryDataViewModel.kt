/*
 * Keeps the medical history being edited as observable state wrapped in Editing. It also holds six
 * symptom switches whose values validSwitch combines into one flag that is true while any switch
 * is on.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.model.monitoring.Editing
import calvidex.it.ersalute.model.monitoring.MedicalHistoryDataTemp

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

class MedicalHistoryDataViewModel @Inject constructor(applicationContext: Application) : AndroidViewModel(applicationContext) {

    val medicalHistoryDataTemp = MutableLiveData<MedicalHistoryDataTemp>()
    val medicalHistoryDataTempState: LiveData<Editing<MedicalHistoryDataTemp>> =
            Transformations.map(medicalHistoryDataTemp) { Editing(it) }

    fun setMedicalHistoryDataTemp(medicalHistoryData: MedicalHistoryDataTemp?) {
        // This uses setValue, so callers must be on the main thread.
        medicalHistoryDataTemp.value = medicalHistoryData
    }

    /**
     * Each switch starts with no value and only affects validSwitch after it first emits.
     */
    val febbre = MutableLiveData<Boolean>()
    val tosse = MutableLiveData<Boolean>()
    val diarrea = MutableLiveData<Boolean>()
    val dispnea = MutableLiveData<Boolean>()
    val perditaPeso = MutableLiveData<Boolean>()
    val perditaOlfatto= MutableLiveData<Boolean>()

    // Emits true as soon as at least one symptom switch is on
    fun validSwitch(): LiveData<Boolean> {

        // Each call builds a new mediator with its own flags, so observers of separate calls share
        // no state.
        val data = MediatorLiveData<Boolean>()

        // The flags start false, so a switch that has not emitted counts as off; for example, if
        // only tosse emits true, the result is true.
        var isF = false
        var isT = false
        var isD1 = false
        var isD2 = false
        var isPP = false
        var isAO = false

        // The OR is recomputed on every source change, so turning the last switch off emits false
        // again.
        val checkForm = {
            data.value = (isF || isT || isD1 || isD2 || isPP || isAO)
        }
        data.addSource(febbre) {
            isF = it
            checkForm()
        }
        data.addSource(tosse) {
            isT = it
            checkForm()
        }
        data.addSource(diarrea) {
            isD1 = it
            checkForm()
        }
        data.addSource(dispnea) {
            isD2 = it
            checkForm()
        }
        data.addSource(perditaPeso) {
            isPP = it
            checkForm()
        }
        data.addSource(perditaOlfatto) {
            isAO = it
            checkForm()
        }
        return data
    }
}
