/*
 * Abstract base in which subclasses must supply the int from a(), while b returns null for every
 * position unless it is overridden.
 */
package androidx.viewpager.widget;

import android.database.DataSetObserver;

public abstract class a {
    public void c(DataSetObserver observer) {
        throw null;
    }

    public final void d() {
        synchronized (this) {}
    }

    public void e(DataSetObserver observer) {
        throw null;
    }


    public abstract int a();

    public CharSequence b(int position) {
        return null;
    }

}
