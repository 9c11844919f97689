package cz.dorvezo.widget;

import java.util.Objects;

/**
 * A value with the label shown for it in a {@link MappingSelectDialog}. Items are equal when their
 * values are equal, whatever the labels.
 */
public class StringMappingItem<T> {
    private final String mLabel;
    private final T mValue;

    public StringMappingItem(String label, T value) {
        mLabel = label;
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringMappingItem)) {
            return false;
        }
        return Objects.equals(mValue, ((StringMappingItem<?>) o).mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mValue);
    }

    /**
     * @return the label; an item without label shows its value
     */
    @Override
    public String toString() {
        return mLabel != null ? mLabel : String.valueOf(mValue);
    }
}
