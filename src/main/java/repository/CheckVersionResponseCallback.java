package repository;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.model.CheckVersionResponse;

/** Delivers the app versions (dto.AppVersion) of a version-check response. */
public class CheckVersionResponseCallback extends ResponseCallback<CheckVersionResponse> {
    public CheckVersionResponseCallback(IPhilipsCallback callback) {
        super(callback);
    }

    @Override
    Object toResult(CheckVersionResponse body) {
        return body.toDto();
    }
}
