package telretia;

import app.ui.ListViewModel;

/**
 * Keeps the Bralavio list's result set across configuration changes.
 */
public class VtunerState extends ListViewModel {
    public VtunerCommonResultSet resultSet;
}
