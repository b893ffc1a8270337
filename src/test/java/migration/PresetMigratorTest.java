package migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** When MainActivity shows the preset migration screen at start. */
@RunWith(RobolectricTestRunner.class)
public class PresetMigratorTest {

    private static void createDatabase(Application application, int version) {
        File file = application.getDatabasePath(PresetMigrator.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.setVersion(version);
        database.close();
    }

    @Test
    public void aFreshInstallHasNothingToMigrate() {
        assertFalse(PresetMigrator.needsMigration(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anOlderPresetDatabaseNeedsMigration() {
        Application application = RuntimeEnvironment.getApplication();
        createDatabase(application, 1);
        assertTrue(PresetMigrator.needsMigration(application));
    }

    @Test
    public void aCurrentPresetDatabaseDoesNot() {
        Application application = RuntimeEnvironment.getApplication();
        createDatabase(application, PresetMigrator.CURRENT_VERSION);
        assertFalse(PresetMigrator.needsMigration(application));
    }
}
