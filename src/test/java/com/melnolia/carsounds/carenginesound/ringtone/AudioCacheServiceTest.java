/*
 * Robolectric tests that drive AudioCacheService through ServiceHost. setUp gives each test a
 * fresh host. cached seeds an entry by creating a real empty file at the item's partial path and
 * marking it downloaded. The tests then check files on disk, the service's item queries and the
 * broadcasts the host recorded, covering binding, deletion and its failures, status reporting, and
 * eviction of least recently used entries.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
    {
    private ServiceHost host;

    @Before
    public void setUp() throws Exception
        {
        host = new ServiceHost();
        }

    /**
     * Marks uri downloaded into a new file of the cache directory, as a finished download does.
     */
    private File cached(String uri) throws Exception
        {
        // The path comes from createPartialPath, so the file lies in the cache directory; the
        // folders are made because that directory may not exist yet.
        File file = new File(host.service.cacheMap.createPartialPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();

        // The path is set straight on the map, while the flag goes through the service, so
        // isCached is true afterwards.
        host.service.cacheMap.setFilePath(uri, file.getPath());
        host.service.setItemFlag(uri, true);
        return file;
        }

    @Test
    public void startMakesTheChannelAndABoundClientGetsTheService() throws Exception
        {
        NotificationManager notificationManager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The audio_cache channel already exists once the host has started the service.
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        Intent bindIntent = new Intent(host.application, AudioCacheService.class);
        // Robolectric doesn't bind for real, so the shadow is given the binder from onBind to hand
        // to the connection.
        shadowOf(host.application).setComponentNameAndServiceForBindService(bindIntent.getComponent(), host.service.onBind(bindIntent));

        final List<AudioCacheCallbacks> bound = new ArrayList<AudioCacheCallbacks>();
        host.application.bindService(bindIntent, new ServiceConnection()
            {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder)
                {
                bound.add(((LocalBinder<AudioCacheCallbacks>) binder).getService());
                }

            @Override
            public void onServiceDisconnected(ComponentName name)
                {
                }
            }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper; idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(host.service, bound.get(0));
        // The cache directory lies inside the app's files directory.
        assertTrue(bound.get(0).getCacheDirectory().startsWith(host.application.getFilesDir().getPath()));
        }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception
        {
        File first = cached("http://127.0.0.1/first.mp3");
        File second = cached("http://127.0.0.1/second.mp3");

        host.send(ServiceHost.action("DELETE").putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", "http://127.0.0.1/first.mp3"));

        assertFalse(first.exists());
        assertTrue(second.exists());
        assertFalse(host.service.isCached("http://127.0.0.1/first.mp3"));
        // READY also holds for an item the map no longer has, since getCacheItem then gives a
        // default item.
        assertEquals(CacheItem.Status.READY, host.service.getCacheItem("http://127.0.0.1/first.mp3").status);
        assertEquals("http://127.0.0.1/first.mp3", ServiceHost.extra(host.last("DELETED"), "FROM_URI"));
        // DELETED carries the deleted file's path as TO_PATH.
        assertEquals(first.getPath(), ServiceHost.extra(host.last("DELETED"), "TO_PATH"));
        }

    @Test
    public void deleteOfAGoneFileOnlyResetsAndFailuresAreReported() throws Exception
        {
        cached("http://127.0.0.1/gone.mp3").delete();
        // When the file is already gone, the delete still counts as done and clears the cached
        // flag.
        assertTrue(host.service.deleteCachedFile("http://127.0.0.1/gone.mp3"));
        assertFalse(host.service.isCached("http://127.0.0.1/gone.mp3"));

        // A folder that holds a file can't be deleted
        File folder = cached("http://127.0.0.1/folder.mp3");
        folder.delete();
        // A folder holding a file now sits at the item's path, so File.delete fails there.
        new File(folder, "inside").mkdirs();
        host.send(ServiceHost.action("DELETE").putExtra("com.melnolia.carsounds.carenginesound.ringtone.extra.FROM_URI", "http://127.0.0.1/folder.mp3"));
        assertEquals("Unable to delete file " + folder.getPath(), ServiceHost.extra(host.last("ERROR"), "ERROR_MESSAGE"));
        // After a failed delete the item stays cached.
        assertTrue(host.service.isCached("http://127.0.0.1/folder.mp3"));
        // A URI the map doesn't hold can't be deleted.
        assertFalse(host.service.deleteCachedFile("http://127.0.0.1/unknown.mp3"));

        // With no active network, a delete of a known item fails as well.
        shadowOf((ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.service.deleteCachedFile("http://127.0.0.1/folder.mp3"));
        // host.events() holds no DELETED broadcast from any delete attempt in this test.
        assertFalse(host.events().contains("DELETED"));
        }

    @Test
    public void itemCallsBroadcastStatusChangesAndTellTheListener() throws Exception
        {
        final List<String> heard = new ArrayList<String>();
        host.service.setStatusListener(new StatusListener()
            {
            @Override
            public void onStatusChanged(String itemName, CacheItem.Status status)
                {
                heard.add(itemName + " " + status);
                }
            });

        host.service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        host.service.setItemSizeAndStatus("http://127.0.0.1/b.mp3", 42, CacheItem.Status.ERROR);
        host.service.setItemSize("http://127.0.0.1/a.mp3", 7);
        // Whatever the calls posted to the main looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("http://127.0.0.1/a.mp3 QUEUED", "http://127.0.0.1/b.mp3 ERROR"), heard);
        // Three calls gave two broadcasts, because setItemSize reports nothing.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), host.events());
        assertEquals("ERROR", ServiceHost.extra(host.last("STATUS_CHANGE"), "STATUS"));
        assertEquals("http://127.0.0.1/b.mp3", ServiceHost.extra(host.last("STATUS_CHANGE"), "FILE"));

        assertTrue(host.service.hasItem("http://127.0.0.1/a.mp3"));
        assertFalse(host.service.isCached("http://127.0.0.1/a.mp3"));
        assertEquals(7, host.service.getCacheItem("http://127.0.0.1/a.mp3").size);
        assertEquals(42, host.service.getCacheItem("http://127.0.0.1/b.mp3").size);
        // The partial path is the cache directory, a slash, the URI's hex hash and "_a.mp3".
        assertTrue(host.service.getItemPartialPath("http://127.0.0.1/a.mp3").startsWith(host.service.getCacheDirectory() + "/"));
        assertTrue(host.service.getItemPartialPath("http://127.0.0.1/a.mp3").endsWith("_a.mp3"));
        // The unknown URI gets "" from both path queries rather than a built path.
        assertEquals("", host.service.getItemPartialPath("http://127.0.0.1/none.mp3"));
        assertEquals("", host.service.getItemFilePath("http://127.0.0.1/none.mp3"));
        assertFalse(host.service.hasItem("http://127.0.0.1/none.mp3"));
        }

    @Test
    public void theLeastRecentlyUsedEntryBeyondTheSizeIsDropped() throws Exception
        {
        File first = cached("http://127.0.0.1/0.mp3");
        File second = cached("http://127.0.0.1/1.mp3");
        File third = cached("http://127.0.0.1/2.mp3");
        third.delete();
        // The third entry's path becomes a folder holding a file, so deleting it on eviction
        // fails.
        new File(third, "inside").mkdirs();

        // Used last, so the first entry outlives the second and third
        host.service.getCacheItem("http://127.0.0.1/0.mp3");

        // This adds default size minus one entries to the three, two over the cap. Since 0 was
        // just used, the order is 1, 2, 0, 3 and so on, and 1 and 2 drop; with a size of 5, URIs 3
        // to 6 are added.
        for (int i = 3; i <= AudioCacheService.getDefaultCacheSize() + 1; ++i)
            host.service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.exists());
        assertTrue(host.service.hasItem("http://127.0.0.1/0.mp3"));
        assertFalse(second.exists());
        assertFalse(host.service.hasItem("http://127.0.0.1/1.mp3"));
        assertFalse(host.service.hasItem("http://127.0.0.1/2.mp3"));
        // The second file's eviction is reported as DELETED with its path, and the third's failed
        // delete as ERROR.
        assertEquals(second.getPath(), ServiceHost.extra(host.last("DELETED"), "TO_PATH"));
        assertEquals("Unable to delete file " + third.getPath(), ServiceHost.extra(host.last("ERROR"), "ERROR_MESSAGE"));
        assertTrue(host.service.hasItem("http://127.0.0.1/3.mp3"));
        }
    }
