package app.bralavio;

/**
 * A Bralavio screen that is told when it is back in front after the back stack pops.
 */
public interface BackHandler {
    void onBackPressed();
}
