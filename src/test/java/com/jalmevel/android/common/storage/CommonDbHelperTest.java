/*
 * Checks the SQLite-backed caches of image and thumbnail info. The first test goes through the
 * terminal's storage factory and the real "JalmevelTerminal" database, and checks both the stored
 * rows and which tables exist. The second builds a CommonDbHelper subclass over a single thumbnail
 * table, whose select records every cursor it hands out. That lets the test prove each lookup
 * closes its cursor, whether or not a row is found.
 */
package com.jalmevel.android.common.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSaveType;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDbHelperTest {

    @Test
    public void imageCachesKeepTheirEntriesInTheirOwnTables() {
        Application app = RuntimeEnvironment.getApplication();
        // TerminalStorageFactory serves as the CommonStorageFactory, so these storages use the
        // terminal app's database.
        CommonStorageFactory factory = TerminalStorageFactory.getInstance(app);
        CachedImagesInfoStorage images = factory.getCachedImagesInfoStorage();
        CachedThumbnailsInfoStorage thumbnails = factory.getCachedThumbnailsInfoStorage();

        // Two entries for image 42 differ only in width and folder. The wider one is added first,
        // so the sort below is not just insertion order.
        images.add(new CachedImageInfo(42, "programs/images/360", "42", 360, new Date(1000)));
        images.add(new CachedImageInfo(42, "programs/images/180", "42", 180, new Date(2000)));
        thumbnails.add(ImageSaveType.TIER, new CachedImageInfo(42, "business/tier/96", "42", 96, new Date(3000)));

        // both widths of the image stay, ordered by width
        List<CachedImageInfo> stored = images.getByImageIdSortedAscByWidth(42, 100);
        assertEquals(2, stored.size());
        // 180 comes first although it was added second.
        assertEquals(180, stored.get(0).getWidth());
        assertEquals("programs/images/360", stored.get(1).getLocalFolder());

        // Thumbnails are looked up by save type, image id and width together.
        CachedImageInfo tierIcon = thumbnails.getInfo(ImageSaveType.TIER, 42, 96);
        assertEquals("business/tier/96", tierIcon.getLocalFolder());
        // The download date comes back with its exact millisecond value, 3000.
        assertEquals(3000, tierIcon.getDownloadedOn().getTime());

        // each cache has a table of its own, next to the offline transactions
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("JalmevelTerminal").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Counting the names found checks that all three tables exist in the same database file.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('CachedImagesInfo', 'CachedThumbnailsInfo', 'OfflineTransactions')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        db.close();
    }

    @Test
    public void thumbnailLookupsCloseTheirCursors() {
        List<Cursor> opened = new ArrayList<>();
        // Database "Thumbnails" at version 1 with only the thumbnail table, keyed as
        // "CACHED_THUMBNAILS_INFO".
        CommonDbHelper helper = new CommonDbHelper(RuntimeEnvironment.getApplication(), "Thumbnails", 1,
                Collections.singletonMap("CACHED_THUMBNAILS_INFO", CachedThumbnailsInfoSqliteStorage.getTable())) {
            // Nothing to upgrade, since the database is only ever created at version 1.
            @Override
            protected void onSequentialUpgradeTo(SQLiteDatabase db, int newVersion) {
            }

            @Override
            public Cursor select(SqlTableInfo table, String where, String[] args, String orderBy, boolean ascending) {
                Cursor cursor = super.select(table, where, args, orderBy, ascending);
                opened.add(cursor);
                return cursor;
            }
        };
        CachedThumbnailsInfoSqliteStorage thumbnails = new CachedThumbnailsInfoSqliteStorage(helper);
        thumbnails.add(ImageSaveType.TIER, new CachedImageInfo(42, "business/tier/96", "42", 96, new Date(3000)));

        assertEquals("42", thumbnails.getInfo(ImageSaveType.TIER, 42, 96).getLocalFileName());
        // A lookup for an id that has no row returns null.
        assertNull(thumbnails.getInfo(ImageSaveType.TIER, 7, 96));
        // Each getInfo call opens exactly one cursor.
        assertEquals(2, opened.size());
        assertTrue(opened.get(0).isClosed());
        // The cursor from the lookup that found nothing is closed too.
        assertTrue(opened.get(1).isClosed());
    }
}
