package viewmodel;

import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.sdk.ixsavex.models.CommonDataSet;

/**
 * Keeps a sound machine browse result across configuration changes.
 */
public class IxsaVexApp extends ViewModel {
    public CommonDataSet resultSet;
}
