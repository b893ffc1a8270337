package alexa.registration;

public abstract class VersionReader {

    public static String getVersionName() {
        try {
            // Returns null when the version class is not available at runtime
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            // This catch turns a linkage failure into null instead of letting the error reach the
            // caller.
            return null;
        }
    }
}
