package account;

/**
 * Checks on the account names that presets store for a music service.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /**
     * A username is valid when it holds something other than blanks.
     */
    public static boolean isValidUsername(String username) {
        return username != null && !username.trim().isEmpty();
    }
}
