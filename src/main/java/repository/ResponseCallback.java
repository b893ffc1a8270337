package repository;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.model.ErrorBody;
import com.solrovia.garrabex.model.PhilipsException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a call's outcome to an IPhilipsCallback: a successful body converted by toResult, or a
 * PhilipsException carrying the error body's status code and message, or the failure's text.
 */
abstract class ResponseCallback<T> implements Callback<T> {
    private final IPhilipsCallback callback;

    ResponseCallback(IPhilipsCallback callback) {
        this.callback = callback;
    }

    abstract Object toResult(T body);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            callback.onSuccess(toResult(response.body()));
        } else {
            ErrorBody errorBody = ErrorBody.errorBodyFromResponse(response.errorBody());
            PhilipsException error = new PhilipsException(errorBody.getMessage());
            error.setCode(errorBody.getStatusCode() == -1 ? response.code() : errorBody.getStatusCode());
            callback.onError(error);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        callback.onError(new PhilipsException(t.toString()));
    }
}
