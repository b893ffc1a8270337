package app.ui;

/**
 * Implemented by activities hosting a {@link GarraBexFragment}.
 */
public interface ChromeController {
    /**
     * true hides the host chrome; GarraBexFragment passes false when its view is created.
     */
    void setChromeHidden(boolean hidden);
}
