/*
 * Stand-in for the data-binding runtime (not served): a value holder that bindings read.
 */
package androidx.databinding;

public class ObservableField<T> {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
