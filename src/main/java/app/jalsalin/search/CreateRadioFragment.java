package app.jalsalin.search;

/**
 * Create station: the search flow without search history, whose predictive results offer only
 * what a station can be created from (artists and tracks); a tap creates the station.
 */
public class CreateRadioFragment extends SearchFragment {

    @Override
    protected boolean isSearchMode() {
        return false;
    }
}
