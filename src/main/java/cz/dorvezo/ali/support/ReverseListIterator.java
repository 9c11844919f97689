package cz.dorvezo.ali.support;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a list from its last element to its first. It is its own {@link Iterable}, so it can
 * stand in a for-each loop once, while {@link #previousIndex()} tells the list index of the
 * element just returned.
 */
public final class ReverseListIterator<T> implements Iterator<T>, Iterable<T> {
    private final ListIterator<T> mIterator;
    private int mLastIndex = -1;

    private ReverseListIterator(List<T> list) {
        mIterator = list.listIterator(list.size());
    }

    /**
     * An iterator over the list from its end.
     */
    @NonNull
    public static <T> ReverseListIterator<T> from(@NonNull List<T> list) {
        return new ReverseListIterator<>(list);
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasPrevious();
    }

    @Override
    public T next() {
        if (!mIterator.hasPrevious()) {
            throw new NoSuchElementException();
        }
        mLastIndex = mIterator.previousIndex();
        return mIterator.previous();
    }

    /**
     * The list index of the element returned by the last {@link #next()}; -1 before the first.
     */
    public int previousIndex() {
        return mLastIndex;
    }

    /**
     * Removes the element returned by the last {@link #next()} from the list.
     */
    @Override
    public void remove() {
        mIterator.remove();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
