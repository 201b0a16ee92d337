package ms.loop.loopsdk.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import ms.loop.loopsdk.core.LoopSDK;

/**
 * The SDK's one SQLite database on LoopSDK.applicationContext. Each class's table is created the
 * first time the class asks for the helper.
 */
public class ItemDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "loopsdk.db";
    private static final int DATABASE_VERSION = 1;

    private static ItemDatabaseHelper helper = null;

    private final Context context;
    private final Set<Class<?>> tables = new HashSet<>();

    private ItemDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The shared helper, after creating the table of itemClass if it is not there yet.
     */
    public static synchronized ItemDatabaseHelper getHelper(Class<?> itemClass) throws SQLException {
        if (helper == null || helper.context != LoopSDK.applicationContext) {
            helper = new ItemDatabaseHelper(LoopSDK.applicationContext);
        }

        if (!helper.tables.contains(itemClass)) {
            TableUtils.createTableIfNotExists(helper.getConnectionSource(), itemClass);
            helper.tables.add(itemClass);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // tables are created on first use in getHelper
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
