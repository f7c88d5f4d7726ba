/*
 * Holds cache entries in an access-ordered LinkedHashMap capped at maxSize. A put that pushes it
 * over drops the least recently used entry, deletes that entry's file and tells the delete
 * listener. The setters create missing entries through itemFor, and only a status change is
 * reported to the status listener. writeTo and readFrom turn the map into tab-separated lines and
 * back, and mergeFrom copies another map's entries in.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by source URI and kept in least recently used order. The
 * workers use a map off the main thread, so every method holds the map's lock.
 */
public class AudioCacheMap
    {
    public interface FileDeleteListener
        {
        /**
         * fileName receives the evicted entry's URI key, and success is the result of File.delete.
         */
        void onDeleted(String fileName, String filePath, boolean success);
        }

    /**
     * Shared and always empty: with room for no entries, whatever is put in is dropped at once.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * The folder that downloads go into. The map has no Context of its own, so
     * AudioCacheService.onCreate sets it to a folder in the app's files directory.
     */
    static String directory = "";

    public FileDeleteListener deleteListener;
    /**
     * setStatus calls it while holding the map's lock, so the listener runs on whichever thread
     * changed the status.
     */
    public StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteListener deleteListener)
        {
        this.deleteListener = deleteListener;

        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
            {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
                {
                // Runs after every put that adds a key. With maxSize 2, adding a third URI gives
                // size 3 and drops the eldest. With maxSize 0, as in emptyMap, the new entry is
                // itself the eldest and drops at once.
                if (size() <= maxSize)
                    return false;

                String filePath = eldest.getValue().filePath;

                // Only a file still on disk is deleted and reported
                if (filePath != null && filePath.length() > 0 && new File(filePath).exists())
                    {
                    boolean success = new File(filePath).delete();

                    if (deleteListener != null)
                        deleteListener.onDeleted(eldest.getKey(), filePath, success);
                    }

                // The entry goes whether or not the delete worked; a failure only reaches the
                // listener as success false.
                return true;
                }
            };
        }

    public synchronized boolean contains(String fromUri)
        {
        // containsKey doesn't count as a use, so unlike getItem this leaves the eviction order
        // unchanged.
        return items.containsKey(fromUri);
        }

    /**
     * True only for an entry whose file was downloaded.
     */
    public synchronized boolean exists(String fromUri)
        {
        CacheItem item = items.get(fromUri);

        return (item != null && item.flag);
        }

    public synchronized CacheItem getItem(String fromUri)
        {
        // get on an access-ordered map moves the entry to the youngest end, so merely reading an
        // item protects it from eviction.
        CacheItem item = items.get(fromUri);

        // An unknown URI gives a fresh default item rather than null, so getFilePath of an unknown
        // URI returns "".
        if (item != null)
            return item;
        else
            return CacheItem.empty();
        }

    public synchronized String getFilePath(String fromUri)
        {
        return getItem(fromUri).filePath;
        }

    public synchronized String getPartialPath(String fromUri)
        {
        // The path is built from the URI, not read from the stored filePath; an unknown URI gets
        // "" although a path could be built for it.
        if (items.containsKey(fromUri))
            return createPartialPath(fromUri);
        else
            return "";
        }

    public String getDirectory()
        {
        return directory;
        }

    /**
     * The URI's hash keeps apart URIs that end in the same file name, and the name stays last
     * for the download notification to show.
     */
    public String createPartialPath(String fromUri)
        {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);

        return new File(directory, Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
        }

    public synchronized void setStatus(String fromUri, CacheItem.Status status)
        {
        itemFor(fromUri).status = status;

        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
        }

    public synchronized void setSizeAndStatus(String fromUri, int size, CacheItem.Status status)
        {
        itemFor(fromUri).size = size;
        // The size is stored before setStatus runs, so the status listener already sees the new
        // size.
        setStatus(fromUri, status);
        }

    public synchronized void setSize(String fromUri, int size)
        {
        // Size, flag and path changes call no listener.
        itemFor(fromUri).size = size;
        }

    public synchronized void setFlag(String fromUri, boolean flag)
        {
        itemFor(fromUri).flag = flag;
        }

    public synchronized void setFilePath(String fromUri, String filePath)
        {
        itemFor(fromUri).filePath = filePath;
        }

    /**
     * The other map is the fresher one, so its entries replace those under the same URI. It is
     * copied under its own lock first, so the two locks are never held together.
     */
    public void mergeFrom(AudioCacheMap other)
        {
        Map<String, CacheItem> entries;

        synchronized (other)
            {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
            }

        synchronized (this)
            {
            // putAll puts the same CacheItem objects, so afterwards both maps share them and a
            // change through one shows in the other. Each put can also evict this map's eldest
            // entries and delete their files.
            items.putAll(entries);
            }
        }

    /**
     * One line an entry: URI, status, flag, size and file path, split by tabs. The eldest entry
     * is written first, so a read restores the order of use.
     */
    public synchronized void writeTo(File file) throws IOException
        {
        // FileOutputStream replaces any earlier content, and try-with-resources closes the writer
        // even when a write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
            {
            // Iterating the entries is not an access, so writing leaves the order of use
            // unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                CacheItem item = entry.getValue();

                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.flag + "\t" + item.size + "\t" + item.filePath + "\n");
                }
            }
        }

    /**
     * Entries already in the map are kept, and each entry read moves to the youngest end, so the
     * file's order ends up after them.
     */
    public synchronized void readFrom(File file) throws IOException
        {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
            {
            String line;

            while ((line = reader.readLine()) != null)
                {
                // The limit -1 keeps trailing empty fields, so a line ending in an empty file path
                // still splits into five fields rather than four.
                String[] fields = line.split("\t", -1);

                try
                    {
                    // The entry is created before its fields are parsed, so a bad line leaves a
                    // default entry in the map when the IOException is thrown.
                    CacheItem item = itemFor(fields[0]);

                    item.status = CacheItem.Status.valueOf(fields[1]);
                    // parseBoolean gives false for any text other than "true" (ignoring case), so
                    // this field never throws.
                    item.flag = Boolean.parseBoolean(fields[2]);
                    // NumberFormatException is an IllegalArgumentException, so a bad size is
                    // caught below, as is an unknown status name.
                    item.size = Integer.parseInt(fields[3]);
                    item.filePath = fields[4];
                    }
                catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
                    {
                    throw new IOException("Bad cache entry: " + line, e);
                    }
                }
            }
        }

    /**
     * The setters create the entry of a URI that the map doesn't hold yet.
     */
    private CacheItem itemFor(String fromUri)
        {
        // Callers all hold the map's lock, which is why this method takes none itself.
        CacheItem item = items.get(fromUri);

        if (item == null)
            {
            item = new CacheItem();
            // This put can evict the eldest entry when the map is full.
            items.put(fromUri, item);
            }

        return item;
        }
    }
