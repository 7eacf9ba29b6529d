// Stand-in for the advrecyclerview library's RefactoredDefaultItemAnimator: the item animator the
// callers give their RecyclerView; the stand-in RecyclerView changes rows without animating them.
package com.h6ah4i.android.widget.advrecyclerview.animator;

import android.support.v7.widget.RecyclerView;

public class RefactoredDefaultItemAnimator extends RecyclerView.ItemAnimator {
}
