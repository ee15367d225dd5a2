/*
 * Stand-in for the data-binding runtime (not served): a boolean holder that bindings read.
 */
package androidx.databinding;

public class ObservableBoolean {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
    }
}
