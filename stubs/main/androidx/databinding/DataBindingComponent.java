/*
 * Stand-in for the data-binding runtime (not served): the component handed to binding classes.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
