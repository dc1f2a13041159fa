package edu.ixlaza.pmglab.ccf.type;

/**
 * A box holding an object value; null is the missing value.
 *
 * @param <V> type of the value held
 * @param <T> the box type itself
 */
public abstract class GenericBox<V, T extends GenericBox<V, T>> extends Box<V, T> {
    protected V value;

    @Override
    @SuppressWarnings("unchecked")
    public T init() {
        // Null is the missing value, so after init isNull returns true.
        this.value = null;
        // The unchecked cast holds only when each subclass passes itself as T.
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T set(V value) {
        this.value = value;
        return (T) this;
    }

    @Override
    public V get() {
        return this.value;
    }

    @Override
    public boolean isNull() {
        return this.value == null;
    }

    /**
     * Takes the value of the other box as it is; the value objects of decoded boxes are
     * unmodifiable, so they may be shared.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T setValueFrom(Box<?, ?> otherBox) {
        this.value = (V) otherBox.get();
        return (T) this;
    }
}
