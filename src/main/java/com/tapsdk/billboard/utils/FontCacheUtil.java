/*
 * Resolves a font URL to a Typeface through three tiers: an in-memory map keyed by the URL, a
 * DiskLruCache in the app cache directory keyed by the URL's Base64 form, and a network download
 * on the io scheduler. The download writes into the disk cache and builds the Typeface on the main
 * thread. Requests for a URL whose download is still pending are only queued, so one download
 * serves them all and each queued callback gets the same result. The disk cache is opened lazily
 * on the first memory miss, and the single instance is held by the Single enum.
 */
package com.tapsdk.billboard.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.tds.common.TapCommon;
import com.tds.common.io.DiskLruCache;
import com.tds.common.io.IoUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 字体工具类
 */
public class FontCacheUtil {

    /**
     * Bounds for the disk cache size: calculateDiskCacheSize clamps its estimate into the range 20
     * MiB to 50 MiB.
     */
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final int MIN_DISK_CACHE_SIZE = 20 * 1024 * 1024;

    /**
     * Decoded Typefaces by URL, filled on disk hits and after downloads; nothing in this class
     * removes entries from it.
     */
    private final HashMap<String, Typeface> fontCache;
    /**
     * Callbacks waiting on an in-flight download, per URL. A key is present while that download is
     * pending and is removed when it fails or when it succeeds with an existing file.
     */
    private final HashMap<String, List<FontCallback>> callbackCache;

    /**
     * Set by initFontFileCache and left null when opening fails, in which case the next memory
     * miss tries to open it again.
     */
    private DiskLruCache fontFileCache;

    private FontCacheUtil() {
        fontCache = new HashMap<>();
        callbackCache = new HashMap<>();
    }

    public static FontCacheUtil getInstance() {
        return Single.INSTANCE.fontCacheUtil;
    }

    public void getTypeFaceByFontUrl(final String url, FontCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFail(new RuntimeException("invalid url"));
            }
            return;
        }

        Typeface typeface = fontCache.get(url);
        if (typeface != null) {
            if (callback != null) {
                callback.onSuccess(typeface);
            }
            return;
        }

        // The cache is opened here rather than in the constructor, so the app context from
        // TapCommon is needed only once a font is not in memory.
        initFontFileCache(TapCommon.getTapConfig().appContext);

        // NO_WRAP | URL_SAFE gives a single-line key without '/' or '+', which suits
        // a file name in the cache directory.
        final String encodeKey = new String(Base64.encode(url.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
        File fontFile = null;

        // An IOException while reading the disk entry is logged and treated as a miss, so control
        // falls through to a download.
        if (fontFileCache != null) {
            try {
                final DiskLruCache.Value value = fontFileCache.get(encodeKey);
                if (value != null) {
                    fontFile = value.getFile(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fontFile != null && fontFile.exists()) {
            final Typeface cachedTypeface = Typeface.createFromFile(fontFile);
            fontCache.put(url, cachedTypeface);

            if (callback != null) {
                callback.onSuccess(cachedTypeface);
            }
            return;
        }

        // A pending list means a download for this URL is already running, so the callback is only
        // queued and no second request starts.
        if (callbackCache.containsKey(url)) {
            cacheCallback(url, callback);
            return;
        }
        // 缓存callback,正常下载文件
        cacheCallback(url, callback);

        // If the disk cache could not be opened, fontFileCache is null here; the resulting
        // exception is caught below and passed to onError, so the queued callbacks get onFail.
        Observable.create(new Observable.OnSubscribe<File>() {

            @Override
            public void call(Subscriber<? super File> subscriber) {
                DiskLruCache.Editor editor = null;

                try {
                    editor = fontFileCache.edit(encodeKey);

                    final File file = editor.getFile(0);

                    final InputStream stream = new URL(url).openStream();

                    // The body is written straight into the cache entry's file, and commit then
                    // publishes it so a later call finds it through fontFileCache.get.
                    IoUtil.copy(stream, file);

                    editor.commit();

                    subscriber.onNext(file);

                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    if (editor != null) {
                        // If opening the stream or copying fails before commit, the half-written
                        // entry is discarded so a later lookup never serves a partial font file.
                        editor.abortUnlessCommitted();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                               // Runs on the main thread because of observeOn; one Typeface is
                               // created and the same instance goes to every queued callback
                               // before the queue is dropped.
                               @Override
                               public void call(File file) {
                                   if (file != null && file.exists()) {
                                       final Typeface downloadTypeface = Typeface.createFromFile(file);
                                       fontCache.put(url, downloadTypeface);

                                       final List<FontCallback> callbacks = callbackCache.get(url);
                                       if (callbacks != null && callbacks.size() > 0) {
                                           for (FontCallback cb : callbacks) {
                                               cb.onSuccess(downloadTypeface);
                                           }

                                           callbacks.clear();
                                       }
                                       callbackCache.remove(url);
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                                final List<FontCallback> callbacks = callbackCache.get(url);
                                if (callbacks != null && callbacks.size() > 0) {
                                    for (FontCallback cb : callbacks) {
                                        cb.onFail(throwable);
                                    }
                                    callbacks.clear();
                                }
                                callbackCache.remove(url);

                                TapBillboardLogger.e("marquee font download fail error = " + throwable.getMessage());
                            }
                        });
    }

    /**
     * Callbacks are appended in arrival order, which is the order they are later notified in; an
     * empty URL or a null callback queues nothing.
     */
    private void cacheCallback(String url, FontCallback callback) {
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }

        List<FontCallback> callbacks = callbackCache.get(url);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        callbacks.add(callback);

        callbackCache.put(url, callbacks);
    }

    private void initFontFileCache(Context context) {
        if (fontFileCache == null) {
            final File cacheDir = new File(context.getCacheDir(), "billboard_font_cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            final long size = calculateDiskCacheSize(cacheDir);

            try {
                // App version 0 and one value per entry, so getFile(0) is the only file of each
                // entry; the size limit comes from calculateDiskCacheSize.
                fontFileCache = DiskLruCache.open(cacheDir, 0, 1, size);
            } catch (IOException e) {
                e.printStackTrace();
                fontFileCache = null;
            }
        }
    }

    /**
     * Takes 2% of the volume's total bytes and clamps it. A 64 GiB volume gives about 1311 MiB,
     * cut to 50 MiB; a 512 MiB volume gives about 10 MiB, raised to 20 MiB. If StatFs rejects the
     * path, the 20 MiB floor is used.
     */
    private long calculateDiskCacheSize(File dir) {
        long diskCacheSize;
        try {
            final StatFs statFs = new StatFs(dir.getAbsolutePath());
            final long size = statFs.getBlockCountLong() * statFs.getBlockSizeLong();

            diskCacheSize = size / 50;
        } catch (IllegalArgumentException ignored) {
            diskCacheSize = MIN_DISK_CACHE_SIZE;
        }

        return Math.max(Math.min(diskCacheSize, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Enum holder: the JVM creates INSTANCE, and with it the single FontCacheUtil, on first access
     * through getInstance.
     */
    enum Single {
        INSTANCE;

        FontCacheUtil fontCacheUtil;

        Single() {
            this.fontCacheUtil = new FontCacheUtil();
        }
    }

    /**
     * Downloads report on the main thread. Memory hits, disk hits and an empty URL report
     * synchronously on the calling thread.
     */
    public interface FontCallback {
        void onSuccess(Typeface typeface);

        void onFail(Throwable t);
    }
}
