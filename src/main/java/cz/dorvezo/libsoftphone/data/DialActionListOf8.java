package cz.dorvezo.libsoftphone.data;

import java.util.List;

/**
 * Returns an unmodifiable list of eight. A null element throws NullPointerException.
 */
final class DialActionListOf8 {
    static <E> List<E> of(E e1, E e2, E e3, E e4, E e5, E e6, E e7, E e8) {
        return DialActionListOfArray.of(e1, e2, e3, e4, e5, e6, e7, e8);
    }
}
