/*
 * A Set view over one string set that is stored under the key given at construction, in the
 * private "PERSISTED_SETS" shared preferences. No elements are kept in memory. Every call reopens
 * the preferences and reads the stored set, then either answers from it or writes back a changed
 * copy with a synchronous commit. So separate instances built with the same key see the same
 * contents. A key that is absent reads as an empty set everywhere.
 */
package io.presage.logging;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PersistedStringSet implements Set {

    /**
     * Opened again on every call to reach the preferences file. The key names the stored set, so
     * any instances that share a key share their contents.
     */
    private Context context;
    private String key;

    /**
     * Casts to String, so an element of any other type throws ClassCastException before anything
     * is written.
     */
    public boolean add(Object object) {
        return this.addItem((String) object);
    }

    public PersistedStringSet(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Reads, copies, adds and commits within one call. It returns true even when the item was
     * already stored, so the result does not tell you whether the set changed.
     */
    public boolean addItem(String item) {

        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        // A null default means the key was never written or was cleared. That case is treated as
        // an empty set. A stored set is copied: the preferences' own instance must not be changed,
        // or commit() sees no change and writes nothing.
        Set<String> set = sp.getStringSet(this.key, null);
        if (set == null) {
            set = new HashSet<String>();
        } else {
            set = new HashSet<String>(set);
        }

        set.add(item);
        Editor editor = sp.edit();
        editor.putStringSet(this.key, set);
        editor.commit();

        return true;
    }

    /**
     * Merges every element of coll into a copy of the stored set and commits it. It returns true
     * even for an empty collection.
     */
    public boolean addAll(Collection coll) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set == null) {
            set = new HashSet<String>();
        } else {
            set = new HashSet<String>(set);
        }

        set.addAll(coll);
        Editor editor = sp.edit();
        editor.putStringSet(this.key, set);
        editor.commit();

        return true;
    }

    public void clear() {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Editor editor = sp.edit();
        // With the Android preferences API, putting a null set removes the key. After clear the
        // key is absent, and every reader here treats that as an empty set.
        editor.putStringSet(this.key, null);
        editor.commit();
    }

    public boolean contains(Object object) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.contains(object);
        } else {
            return false;
        }
    }

    public boolean containsAll(Collection coll) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.containsAll(coll);
        } else {
            // An absent key holds only what an empty set holds.
            return coll.isEmpty();
        }
    }

    public boolean isEmpty() {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.isEmpty();
        } else {
            return true;
        }
    }

    /**
     * Iterates the set as read at this call. Writes made later replace the stored set through a
     * new copy.
     */
    public Iterator<String> iterator() {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.iterator();
        }

        // An absent key gives an empty iterator.
        return new HashSet<String>().iterator();
    }

    public boolean remove(Object object) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            // Writes back a changed copy only when the set changed. An absent key or an unchanged
            // set returns false and writes nothing.
            set = new HashSet<String>(set);
            if (set.remove(object)) {
                Editor editor = sp.edit();
                editor.putStringSet(this.key, set);
                editor.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Same copy-then-commit pattern as remove. It writes and returns true only when at least one
     * element of coll was present.
     */
    public boolean removeAll(Collection coll) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            set = new HashSet<String>(set);
            if (set.removeAll(coll)) {
                Editor editor = sp.edit();
                editor.putStringSet(this.key, set);
                editor.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the elements that are also in coll. An absent key returns false, because an empty
     * set cannot change.
     */
    public boolean retainAll(Collection coll) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            set = new HashSet<String>(set);
            if (set.retainAll(coll)) {
                Editor editor = sp.edit();
                editor.putStringSet(this.key, set);
                editor.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * An absent or cleared key counts as size 0.
     */
    public int size() {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.size();
        }
        return 0;
    }

    public Object[] toArray() {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.toArray();
        }
        return new Object[0];
    }

    /**
     * Follows the Collection.toArray(T[]) contract. If the array is large enough it is filled and
     * returned, with a null after the last element. Otherwise a new array of the same type is
     * returned.
     */
    public Object[] toArray(Object[] array) {
        SharedPreferences sp = this.context.getSharedPreferences(
                "PERSISTED_SETS", Context.MODE_PRIVATE);

        Set<String> set = sp.getStringSet(this.key, null);
        if (set != null) {
            return set.toArray(array);
        }
        // An absent key reads as an empty set.
        return new HashSet<String>().toArray(array);

    }
}
