package cz.dorvezo.libsoftphone.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class DialActionListOfArray {
    /**
     * Copies the elements, so later writes to the varargs array do not show through. The first
     * null throws NullPointerException, and the result is read-only.
     */
    static <E> List<E> of(E... es) {
        ArrayList<E> list = new ArrayList<>(es.length);
        for (E e : es) {
            Objects.requireNonNull(e);
            list.add(e);
        }
        return Collections.unmodifiableList(list);
    }
}
