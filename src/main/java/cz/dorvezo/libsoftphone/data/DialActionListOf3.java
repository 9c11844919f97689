package cz.dorvezo.libsoftphone.data;

import java.util.List;

/**
 * Returns an unmodifiable list of three. A null element throws NullPointerException.
 */
final class DialActionListOf3 {
    static <E> List<E> of(E e1, E e2, E e3) {
        return DialActionListOfArray.of(e1, e2, e3);
    }
}
