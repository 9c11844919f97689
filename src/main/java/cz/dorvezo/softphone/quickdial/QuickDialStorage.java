/*
 * Keeps the quick-dial items in memory, in grid order, and mirrors them to an XML file in the
 * app's files directory. The constructor fills the list through reload, which parses the file with
 * read. mergeItem, deleteItem and moveItem change only the in-memory list, so a caller must call
 * save to persist and then onStorageChanged to notify. save writes through write to a temporary
 * file that is then renamed over the real one. Item methods lock the storage object and callbacks
 * lock their own list, so notification runs without holding the item lock. Replaced or removed
 * items are closed so that holders of an old instance can see it is stale.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The quick-dial items, in their order, kept in {@code QuickDial.xml} in the app's files
 * directory. Changes are written by {@link #save()}; {@link #onStorageChanged()} tells the
 * registered callbacks (held weakly, each once).
 */
public class QuickDialStorage {

    private static final Log LOG = new Log(QuickDialStorage.class);

    /**
     * The storage file name in the app's files directory.
     */
    public static final String FILE_NAME = "QuickDial.xml";

    /**
     * Told when the items changed.
     */
    public interface ChangeCallback {
        void onStorageChanged();
    }

    /**
     * The list order is the grid order; every position taken or returned by this class indexes
     * this list.
     */
    private final List<QuickDialItem> mItems = new ArrayList<>();
    /**
     * Weak references let a registered screen be garbage collected without unregistering; cleared
     * references are pruned by onStorageChanged and unregisterCallback.
     */
    private final List<WeakReference<ChangeCallback>> mCallbacks = new ArrayList<>();

    public QuickDialStorage() {
        // Loading here means the application context from AndroidUtil must already be available
        // when the storage is built.
        reload();
    }

    /**
     * Reads the items from the file again (none when it is missing or unreadable).
     */
    public synchronized void reload() {
        // Cleared first so that a missing or unreadable file leaves an empty list rather than
        // stale items; when read throws, addAll never runs, so none of the partly parsed items are
        // kept.
        mItems.clear();
        File file = getFile();
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            mItems.addAll(read(in));
        } catch (Exception e) {
            LOG.error("Cannot read %s: %s", file, e);
        }
    }

    private static File getFile() {
        return AndroidUtil.getContext().getFileStreamPath(FILE_NAME);
    }

    public synchronized int getItemCount() {
        return mItems.size();
    }

    /**
     * The item at a position, or null when out of range.
     */
    @Nullable
    public synchronized QuickDialItem getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * The item with the id, or null.
     */
    @Nullable
    public synchronized QuickDialItem getItem(@Nullable String id) {
        int index = getItemIndex(id);
        return index >= 0 ? mItems.get(index) : null;
    }

    /**
     * The position of the item with the id, -1 when absent.
     */
    public synchronized int getItemIndex(@Nullable String id) {
        if (id == null) {
            return -1;
        }
        // A linear scan; if two items share an id, the first one wins.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the item with the same id in place, or appends the item at the end.
     */
    public synchronized void mergeItem(@NonNull QuickDialItem item) {
        int index = getItemIndex(item.getId());
        if (index >= 0) {
            QuickDialItem old = mItems.get(index);
            // Merging the same instance back must not close it, or the live item would report
            // itself closed.
            if (old != item) {
                old.close();
            }
            mItems.set(index, item);
        } else {
            mItems.add(item);
        }
    }

    /**
     * Removes the item with the id.
     */
    public synchronized void deleteItem(@Nullable String id) {
        int index = getItemIndex(id);
        if (index >= 0) {
            mItems.remove(index).close();
        }
    }

    /**
     * Moves an item to another position.
     */
    public synchronized void moveItem(int from, int to) {
        // Out-of-range positions and a move onto itself are ignored. Example with A,B,C,D and
        // moveItem(0, 2): removing A leaves B,C,D, and inserting at 2 gives B,C,A,D, which matches
        // how the grid adapter reorders.
        if (from < 0 || from >= mItems.size() || to < 0 || to >= mItems.size() || from == to) {
            return;
        }
        QuickDialItem item = mItems.remove(from);
        mItems.add(to, item);
    }

    /**
     * Writes the items to the file.
     */
    public synchronized void save() {
        File file = getFile();
        // Writing to a temporary file first means a failed write returns before the rename and
        // leaves the previous file untouched.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            write(out, mItems);
        } catch (Exception e) {
            LOG.error("Cannot write %s: %s", temp, e);
            return;
        }
        if (!temp.renameTo(file)) {
            LOG.error("Cannot replace %s", file);
        }
    }

    /**
     * Tells the registered callbacks that the items changed.
     */
    public void onStorageChanged() {
        // Live callbacks are copied under the lock and called after it is released, so a callback
        // may register or unregister without a ConcurrentModificationException.
        List<ChangeCallback> callbacks = new ArrayList<>();
        synchronized (mCallbacks) {
            Iterator<WeakReference<ChangeCallback>> it = mCallbacks.iterator();
            while (it.hasNext()) {
                ChangeCallback callback = it.next().get();
                if (callback == null) {
                    it.remove();
                } else {
                    callbacks.add(callback);
                }
            }
        }
        for (ChangeCallback callback : callbacks) {
            callback.onStorageChanged();
        }
    }

    /**
     * Registers a callback (once; it is held weakly).
     */
    public void registerCallback(@NonNull ChangeCallback callback) {
        synchronized (mCallbacks) {
            for (WeakReference<ChangeCallback> ref : mCallbacks) {
                // The comparison is by identity, so an equal but distinct callback object is still
                // added.
                if (ref.get() == callback) {
                    return;
                }
            }
            mCallbacks.add(new WeakReference<>(callback));
        }
    }

    /**
     * Removes a callback that registerCallback added.
     */
    public void unregisterCallback(@NonNull ChangeCallback callback) {
        synchronized (mCallbacks) {
            // The same pass also drops references whose callbacks were already collected.
            mCallbacks.removeIf(ref -> ref.get() == null || ref.get() == callback);
        }
    }

    //region file format
    static List<QuickDialItem> read(InputStream in) throws Exception {
        List<QuickDialItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, StandardCharsets.UTF_8.name());
        QuickDialItem current = null;
        int event;
        // The format is quickDial > item(id, priority) > value(key, priority) with text. An item
        // without an id gets a fresh random id, a value outside an item or without a key is
        // skipped, and an item joins the list only at its end tag.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(parser.getName())) {
                    String id = parser.getAttributeValue(null, "id");
                    current = new QuickDialItem(id != null ? id : java.util.UUID.randomUUID().toString(),
                            parseInt(parser.getAttributeValue(null, "priority")));
                } else if ("value".equals(parser.getName()) && current != null) {
                    String key = parser.getAttributeValue(null, "key");
                    int priority = parseInt(parser.getAttributeValue(null, "priority"));
                    // nextText consumes everything up to the value's end tag, so the loop never
                    // sees that END_TAG.
                    String text = parser.nextText();
                    if (key != null) {
                        current.putValue(key, text, priority);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && current != null) {
                items.add(current);
                current = null;
            }
        }
        return items;
    }

    static void write(OutputStream out, List<QuickDialItem> items) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, StandardCharsets.UTF_8.name());
        serializer.startDocument(StandardCharsets.UTF_8.name(), true);
        serializer.startTag(null, "quickDial");
        for (QuickDialItem item : items) {
            serializer.startTag(null, "item");
            serializer.attribute(null, "id", item.getId());
            // The item keeps its highest layer priority, and values come out in insertion order
            // because the map is a LinkedHashMap.
            serializer.attribute(null, "priority", String.valueOf(item.getItemPriority()));
            for (Map.Entry<String, QuickDialItem.Value> entry : item.getValues().entrySet()) {
                serializer.startTag(null, "value");
                serializer.attribute(null, "key", entry.getKey());
                serializer.attribute(null, "priority", String.valueOf(entry.getValue().priority));
                // A null value is written as empty text, so it reads back as "".
                serializer.text(entry.getValue().value != null ? entry.getValue().value : "");
                serializer.endTag(null, "value");
            }
            serializer.endTag(null, "item");
        }
        serializer.endTag(null, "quickDial");
        serializer.endDocument();
        serializer.flush();
    }

    /**
     * A missing or non-numeric attribute becomes 0; for example "abc" parses as 0.
     */
    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    //endregion

    /**
     * The storage file of a context (for migration and reset).
     */
    static File getFile(Context context) {
        // Resolves the same path as the private getFile, but from a given context, so migration
        // can use it without a storage instance.
        return context.getFileStreamPath(FILE_NAME);
    }
}
