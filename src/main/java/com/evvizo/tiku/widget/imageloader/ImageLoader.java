/*
 * A single shared loader decodes image files off the main thread into a memory cache and posts the
 * results back to the main thread. loadImage tags the view with the path and answers from the
 * cache at once when it can; otherwise it queues a decode task. Each pool job takes the head of
 * the queue, so FIFO runs requests in order and LIFO runs the newest first. The view's tag stops a
 * late result from landing in a view that has since been reused for another path.
 */
package com.evvizo.tiku.widget.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews on a small thread pool, scaled down to about a quarter
 * of the screen width and kept in a memory cache. With LIFO the latest request runs first.
 */
public class ImageLoader {
    public enum Type {
        FIFO, LIFO
    }

    private static ImageLoader instance;
    private LruCache<String, Bitmap> cache;
    private ExecutorService threadPool;
    private LinkedList<Runnable> tasks = new LinkedList<>();
    private Type type;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threadCount, Type type) {
        this.type = type;
        // The cache limit is an eighth of the heap in bytes, measured by each bitmap's byte count,
        // so a 256 MB heap allows 32 MB.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        threadPool = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Only the first call's thread count and order take effect. Later calls get the same instance
     * whatever they pass.
     */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (instance == null) {
            instance = new ImageLoader(threadCount, type);
        }
        return instance;
    }

    public void loadImage(final String path, final ImageView imageView) {
        // The tag marks the path this view waits for, so a recycled view ignores older results.
        imageView.setTag(path);
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The decode target size is a quarter of the screen width, so a 1080-pixel-wide screen
        // gives 270.
        final int size = imageView.getResources().getDisplayMetrics().widthPixels / 4;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = decode(path, size);
                // A file that cannot be decoded is dropped without notice, and the view keeps its
                // current image.
                if (bm == null) {
                    return;
                }
                cache.put(path, bm);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bm);
                        }
                    }
                });
            }
        };
        synchronized (tasks) {
            if (type == Type.LIFO) {
                // LIFO puts the new task at the head, where the next pool job takes it.
                tasks.addFirst(task);
            } else {
                tasks.addLast(task);
            }
        }
        // One pool job is submitted per queued task, so the counts match. A job runs whichever
        // task is at the head when it starts, which is not always the one just added.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Runnable next;
                synchronized (tasks) {
                    next = tasks.pollFirst();
                }
                next.run();
            }
        });
    }

    private Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while both sides stay at or above size after another halving. For
        // 4000×3000 with size 270 this gives 8 (about 500×375), since 16 would make the width 250.
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
