package repository;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.model.RegisterAppResponse;

/** Delivers the registration response itself. */
public class RegisterAppResponseCallback extends ResponseCallback<RegisterAppResponse> {
    public RegisterAppResponseCallback(IPhilipsCallback callback) {
        super(callback);
    }

    @Override
    Object toResult(RegisterAppResponse body) {
        return body;
    }
}
