package com.selbevia.bazarkg.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.bazarkg.common.SharedData;

/**
 * Base of the home tabs: the application and the paging helpers for their two-column grids.
 */
public class BaseFragment extends Fragment {

    protected SharedData app;
    protected int curQueryLimit = 20;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SharedData) requireActivity().getApplication();
    }

    /**
     * True only when the highest visible position across the spans is the last adapter item. An
     * empty adapter never triggers paging.
     */
    public boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItemPosition = getLastVisibleItem(layoutManager.findLastVisibleItemPositions(null));
            return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
        }
        return false;
    }

    /**
     * Returns the largest of the per-span last positions; {18, 19} gives 19, an empty array 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0 || lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }
}
