// Stand-in for the advrecyclerview library's ItemDraggableRange: the first and last adapter
// positions (both included) a dragged row may move to.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public class ItemDraggableRange {

    private final int iStart, iEnd;

    public ItemDraggableRange(int start, int end) {
        // Start above end is accepted here; the library's constructor throws
        // IllegalArgumentException.
        iStart = start;
        iEnd = end;
    }

    public int getStart() {
        return iStart;
    }

    public int getEnd() {
        return iEnd;
    }
}
