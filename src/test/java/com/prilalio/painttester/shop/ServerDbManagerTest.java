/*
 * Tests the asynchronous ProductDatabase open (false), which keeps a copy in the cache's db folder
 * and refreshes it from a ReplacementServer. start makes two temporary copies of the bundled
 * asset: asset unchanged, and served, with every paint priced 19.99 and handed to the server.
 * openedPrice puts a copy of a given age in the cache, waits for the open callback and reads
 * white's price. A price of 24.98 therefore means the asset data was used, and 19.99 means served
 * data, whether downloaded or already cached. Failed downloads show up in the server's reports
 * queue.
 */
package com.prilalio.painttester.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;

/** Runs against the replacement product server; the served copy has all paints at 19.99. */
@RunWith(RobolectricTestRunner.class)
public class ServerDbManagerTest {
    /**
     * DAY is a long so that ageDays * DAY is computed in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Context context;
    private File asset;
    private File served;
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        asset = File.createTempFile("asset", ".db");
        served = File.createTempFile("served", ".db");
        try (InputStream in = context.getAssets().open("walmart.db")) {
            Files.copy(in, asset.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(asset.toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(served.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Every paint, white included, gets the new price, so one price tells the two databases
        // apart.
        db.execSQL("UPDATE paintProducts SET price = ?", new Object[]{19.99});
        db.close();
        server = new ReplacementServer(served, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Leaves the given copy, days old, in the cache (none when null) and returns the opened price. */
    private double openedPrice(File copy, int ageDays) throws Exception {
        File dbFile = new File(context.getCacheDir(), "db/walmart.db");
        // Any copy from an earlier call is removed, since a test may call this twice.
        dbFile.delete();
        if (copy != null) {
            dbFile.getParentFile().mkdirs();
            Files.copy(copy.toPath(), dbFile.toPath());
            // The file is backdated by ageDays: 6 days keeps the copy and 8 days refreshes it.
            dbFile.setLastModified(System.currentTimeMillis() - ageDays * DAY);
        }
        CountDownLatch opened = new CountDownLatch(1);
        ProductDatabase db = new ProductDatabase(context, false, database -> opened.countDown());
        // await returns false after 30 s without the callback, which fails the assertion.
        assertTrue(opened.await(30, TimeUnit.SECONDS));
        double price = db.matchColor(Color.WHITE).price;
        db.close();
        return price;
    }

    @Test
    public void copyIsRefreshedOnceAWeekOld() throws Exception {
        assertEquals(24.98, openedPrice(asset, 6), 0);
        assertEquals(19.99, openedPrice(asset, 8), 0);
    }

    @Test
    public void freshSeedIsRefreshedAtOnce() throws Exception {
        // With no cached file the asset is seeded and then refreshed from the server at once.
        assertEquals(19.99, openedPrice(null, 0), 0);
    }

    @Test
    public void missingFileIsReseededFromAssets() throws Exception {
        // A file that does not exist makes the server's download fail.
        server.db = new File("missing");
        assertEquals(24.98, openedPrice(null, 0), 0);
        assertReported();
    }

    @Test
    public void failedDownloadKeepsStaleCopy() throws Exception {
        server.db = new File("missing");
        // A stale served copy that cannot be refreshed is still used, so its 19.99 price remains.
        assertEquals(19.99, openedPrice(served, 8), 0);
        assertReported();
    }

    @Test
    public void copyFailingItsCheckIsReplacedAtNextStart() throws Exception {
        File dbFile = new File(context.getCacheDir(), "db/walmart.db");
        dbFile.getParentFile().mkdirs();
        // a cut-off write: the file opens but holds no products
        assertTrue(dbFile.createNewFile());
        // The first open of the empty file fails its check; the second open replaces it and loads
        // the served data.
        assertFalse(new ProductDatabase(context, false, null).isOpen);
        CountDownLatch opened = new CountDownLatch(1);
        ProductDatabase db = new ProductDatabase(context, false, database -> opened.countDown());
        assertTrue(opened.await(30, TimeUnit.SECONDS));
        assertEquals(19.99, db.matchColor(Color.WHITE).price, 0);
        db.close();
    }

    private void assertReported() throws Exception {
        // poll returns null after 30 s, so a missing report fails the test with an exception.
        assertTrue(server.reports.poll(30, TimeUnit.SECONDS).get("stacktrace").contains("DB Sync Failed"));
    }
}
