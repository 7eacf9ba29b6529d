// Stand-in for the support library's LinearLayoutManager: tells the stand-in RecyclerView to lay its
// rows out in one column, top to bottom, which is the only arrangement it draws.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    /**
     * Orientation and reverseLayout are ignored here; the library honours both.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
