/*
 * Resolves color state lists and drawables for a Context. From API 23 the platform resolves color
 * state lists directly. Below that, lists inflated from XML are cached per Context and per
 * resource id, together with the configuration they were loaded under, and a cached entry whose
 * configuration no longer matches is discarded and loaded again. Plain color resources and failed
 * inflations are not cached and are served by ContextCompat.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class TintResources {
    /**
     * One TypedValue per thread, reused by every lookup on that thread.
     */
    private static final ThreadLocal<TypedValue> tmpValue = new ThreadLocal<>();
    /**
     * Weak keys let a Context be garbage-collected even while its entries are cached.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap<>(0);
    /**
     * Guards every read and write of colorCache, since neither WeakHashMap nor SparseArray is
     * thread-safe.
     */
    private static final Object cacheLock = new Object();

    public static final ColorStateList getColorStateList(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(id);
        } else {
            ColorStateList cached = getCachedColorStateList(context, id);
            if (cached != null) {
                return cached;
            } else {
                // A null result means a plain color or a failed inflation; those go to
                // ContextCompat and are not cached.
                ColorStateList csl = loadColorStateList(context, id);
                if (csl != null) {
                    Object lock = cacheLock;
                    synchronized (lock) {
                        SparseArray<CacheEntry> entries = colorCache.get(context);
                        if (entries == null) {
                            entries = new SparseArray<>();
                            colorCache.put(context, entries);
                        }
                        // If two threads load the same id, the later put replaces the earlier
                        // entry.
                        entries.append(id, new CacheEntry(csl, context.getResources().getConfiguration()));
                        return csl;
                    }
                } else {
                    return ContextCompat.getColorStateList(context, id);
                }
            }
        }
    }

    public static final Drawable getDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }

    private static final ColorStateList loadColorStateList(Context context, int id) {
        Resources res = context.getResources();
        TypedValue value = tmpValue.get();
        if (value == null) {
            value = new TypedValue();
            tmpValue.set(value);
        }

        TypedValue tv = value;
        // resolveRefs true follows references, so the type checked below is that of the final
        // value.
        res.getValue(id, tv, true);
        // plain color values have no XML to inflate
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return null;
        } else {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(id);
            Resources.Theme theme = context.getTheme();

            try {
                // Any parse error yields null, which sends the caller to ContextCompat.
                return ColorStateListInflaterCompat.createFromXml(r, parser, theme);
            } catch (Exception e) {
                return null;
            } finally {
                // The parser is closed on success and on failure alike.
                parser.close();
            }
        }
    }

    /**
     * Returns the cached list only while its stored configuration equals the current one; a stale
     * entry is removed, so the caller inflates it again and re-caches it.
     */
    private static final ColorStateList getCachedColorStateList(Context context, int id) {
        Object lock = cacheLock;
        synchronized (lock) {
            ColorStateList result;
            CacheEntry entry;
            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                entry = entries.get(id);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        result = entry.colorStateList;
                        return result;
                    }

                    entries.remove(id);
                }
            }

            result = null;
            return result;
        }
    }

    /**
     * Pairs an inflated list with the configuration it was loaded under, which
     * getCachedColorStateList compares against.
     */
    static final class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList csl, Configuration config) {
            this.colorStateList = csl;
            this.configuration = config;
        }
    }
}
