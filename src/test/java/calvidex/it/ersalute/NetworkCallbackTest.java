/*
 * Unit-checks the app's two Retrofit callbacks by handing onResponse hand-built responses instead
 * of server replies. A loading flag that starts true must end false on every reply, and error or
 * empty replies must land in the right LiveData. RetrofitCallback reports errors as Outcome and
 * can turn an error into a value through its mapper; RetrofitCallbackFSE reports OutcomeFSE.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.MutableLiveData;

import calvidex.it.ersalute.model.LoadingInfos;
import calvidex.it.ersalute.model.fhir.FHIRBundle;
import calvidex.it.ersalute.model.fhir.Outcome;
import calvidex.it.ersalute.model.fse.OutcomeFSE;
import calvidex.it.ersalute.modules.ServiceModule;
import calvidex.it.ersalute.network.NetworkResponse;
import calvidex.it.ersalute.network.RetrofitCallback;
import calvidex.it.ersalute.network.RetrofitCallbackFSE;
import calvidex.it.ersalute.network.SuccessNetworkResponse;

import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Call;
import retrofit2.Response;

/** The callbacks every request of the app goes through: each reply ends the loading, and errors are told from successes. */
public class NetworkCallbackTest extends AppHarness {
    /**
     * A call object built with the app's own service module; the tests only pass it to onResponse
     * as the call that answered.
     */
    private final Call<FHIRBundle> call = ServiceModule.userService(ServiceModule.retrofit(ServiceModule.gSon(),
            ServiceModule.client(ServiceModule.loggingInterceptor()))).loginTemp("app", "1", "user", "pass");
    /**
     * Starts true so each test can see the callback clear it.
     */
    private final MutableLiveData<LoadingInfos> loading = new MutableLiveData<>(new LoadingInfos(true, ""));

    private RetrofitCallback<FHIRBundle> cup(MutableLiveData<Outcome> errors, MutableLiveData<FHIRBundle> values, boolean errorToValue) {
        // With errorToValue set, every error reply becomes a success wrapping an empty FHIRBundle;
        // otherwise the error passes through unchanged. The cast gives both branches of the
        // conditional the NetworkResponse type.
        return new RetrofitCallback<>(call, "", loading, errors, values, SuccessNetworkResponse::getValue,
                e -> errorToValue ? (NetworkResponse<FHIRBundle>) new SuccessNetworkResponse<>(new FHIRBundle()) : e, null, false);
    }

    @Test
    public void anErrorWithNoIssuesIsShownAndAnErrorTurnedIntoAValueEndsTheLoading() {
        MutableLiveData<Outcome> errors = new MutableLiveData<>();
        // A 401 whose body is an empty JSON object has no issues to list, yet the error still
        // reaches errors with the status as its code.
        cup(errors, null, false).onResponse(call, Response.error(401, ResponseBody.create(null, "{}")));
        idle();
        assertEquals("401", errors.getValue().getCode());
        assertFalse(loading.getValue().getLoading());

        // Reset so that the second case has to end the loading on its own.
        loading.setValue(new LoadingInfos(true, ""));
        MutableLiveData<FHIRBundle> values = new MutableLiveData<>();
        // A 500 mapped into a value: values receives the empty bundle, with 0 entries.
        cup(new MutableLiveData<>(), values, true).onResponse(call, Response.error(500, ResponseBody.create(null, "{}")));
        idle();
        assertEquals(0, values.getValue().getEntries().size());
        assertFalse(loading.getValue().getLoading());
    }

    @Test
    public void anEmptySuccessFromTheHealthRecordIsNoErrorAndEndsTheLoading() {
        MutableLiveData<OutcomeFSE> errors = new MutableLiveData<>();
        // A 204 with no body is a success: errors stays unset and the loading still ends.
        new RetrofitCallbackFSE<FHIRBundle>(call, "", loading, errors, null, SuccessNetworkResponse::getValue, e -> e, null)
                .onResponse(call, Response.success(204, null));
        idle();
        assertNull(errors.getValue());
        assertFalse(loading.getValue().getLoading());
    }
}
