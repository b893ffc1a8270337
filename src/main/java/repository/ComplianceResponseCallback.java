package repository;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.model.StringComplianceResponse;

/** Delivers whether the checked text is compliant (Boolean). */
public class ComplianceResponseCallback extends ResponseCallback<StringComplianceResponse> {
    public ComplianceResponseCallback(IPhilipsCallback callback) {
        super(callback);
    }

    @Override
    Object toResult(StringComplianceResponse body) {
        return body.toDto();
    }
}
