package com.tds.common.io;

import com.tds.common.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Files on disk under string keys, bounded by their total size: the least recently used entry
 * goes first. Each entry holds valueCount files named after the MD5 of its key, so any key is
 * accepted. An editor writes straight into the entry's files, with a ".dirty" marker beside them
 * until commit; abort deletes them, and open drops what a crash left dirty. Opened with another
 * appVersion or valueCount, the cache starts empty.
 */
public final class DiskLruCache {
    private static final String VERSION_FILE = "version";
    private static final String DIRTY = ".dirty";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * Committed entry name -> its bytes, eldest access first.
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final Set<String> editing = new HashSet<>();
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (valueCount <= 0 || maxSize <= 0) {
            throw new IllegalArgumentException("valueCount and maxSize must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        byte[] version = (appVersion + " " + valueCount).getBytes(StandardCharsets.UTF_8);
        File versionFile = new File(directory, VERSION_FILE);
        boolean sameVersion = versionFile.isFile() && Arrays.equals(version, Files.readAllBytes(versionFile.toPath()));
        File[] files = directory.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (!sameVersion) {
                file.delete();
            } else if (name.endsWith(DIRTY)) {
                cache.remove(name.substring(0, name.length() - DIRTY.length()));
            }
        }
        if (!sameVersion) {
            Files.write(versionFile.toPath(), version);
        }
        for (File file : files) {
            String name = file.getName();
            if (file.exists() && name.endsWith(".0")) {
                cache.add(name.substring(0, name.length() - 2));
            }
        }
        return cache;
    }

    /**
     * The committed entry for key, or null. Reading it makes it the most recently used.
     */
    public synchronized Value get(String key) throws IOException {
        String name = nameOf(key);
        if (entries.get(name) == null) {
            return null;
        }
        for (int i = 0; i < valueCount; i++) {
            if (!file(name, i).exists()) {
                remove(name);
                return null;
            }
        }
        file(name, 0).setLastModified(System.currentTimeMillis());
        return new Value(name);
    }

    /**
     * Starts writing the entry for key, dropping its old values; null while another editor holds
     * it.
     */
    public synchronized Editor edit(String key) throws IOException {
        String name = nameOf(key);
        if (!editing.add(name)) {
            return null;
        }
        remove(name);
        new File(directory, name + DIRTY).createNewFile();
        return new Editor(name);
    }

    private static String nameOf(String key) {
        return CommonUtils.getMD5(key.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String name, int index) {
        return new File(directory, name + "." + index);
    }

    /**
     * Indexes the entry if all its values are on disk, else deletes what is left of it.
     */
    private void add(String name) {
        long bytes = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = file(name, i);
            if (!file.exists()) {
                remove(name);
                return;
            }
            bytes += file.length();
        }
        entries.put(name, bytes);
        size += bytes;
        while (size > maxSize) {
            Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
            remove(eldest.next().getKey());
        }
    }

    private void remove(String name) {
        for (int i = 0; i < valueCount; i++) {
            file(name, i).delete();
        }
        new File(directory, name + DIRTY).delete();
        Long bytes = entries.remove(name);
        if (bytes != null) {
            size -= bytes;
        }
    }

    public final class Value {
        private final String name;

        private Value(String name) {
            this.name = name;
        }

        public File getFile(int index) {
            return file(name, index);
        }
    }

    public final class Editor {
        private final String name;
        private boolean done;

        private Editor(String name) {
            this.name = name;
        }

        /**
         * The entry's own file: it stays where it is after commit.
         */
        public File getFile(int index) {
            return file(name, index);
        }

        /**
         * Fails if a value was not written; abortUnlessCommitted then drops the entry.
         */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    if (!file(name, i).exists()) {
                        throw new IOException("value " + i + " was not written");
                    }
                }
                done = true;
                editing.remove(name);
                new File(directory, name + DIRTY).delete();
                add(name);
            }
        }

        public void abortUnlessCommitted() {
            synchronized (DiskLruCache.this) {
                if (!done) {
                    done = true;
                    editing.remove(name);
                    remove(name);
                }
            }
        }
    }
}
