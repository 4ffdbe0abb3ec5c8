package com.selbevia.bazarkg.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * Base of every screen: the application, analytics, the close/back icons and the toolbar frame
 * (drawer_layout) that the screen's own layout is inflated into.
 */
public class RootActivity extends AppCompatActivity {

    public SharedData app;
    public FirebaseAnalytics mFirebaseAnalytics;
    public Toolbar toolbar;
    protected Drawable closeDrawable, backDrawable;
    protected int curQueryLimit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast holds only while the application class is SharedData.
        app = (SharedData) getApplication();
        app.refreshIfNeeded();

        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(18);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(18);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Inflates drawer_layout and swaps the given layout into its content_frame ViewStub, then makes
     * the toolbar the action bar. A ViewStub inflates only once, so one variant runs per activity.
     */
    private void inflateInToolbarFrame(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The toolbar arrow acts as a back press.
     */
    public void setContentViewWithBackButton(int layoutResID) {
        inflateInToolbarFrame(layoutResID);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Like the back-button variant, but the close icon finishes the activity.
     */
    public void setContentViewWithCloseButton(int layoutResID) {
        inflateInToolbarFrame(layoutResID);

        setCloseButton();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The toolbar shows the title only, with no navigation icon.
     */
    public void setContentViewWithNoButton(int layoutResID) {
        inflateInToolbarFrame(layoutResID);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * The layout fills the screen: drawer_layout_no_toolbar holds only the content_frame stub.
     */
    public void setContentViewWithNoToolbar(int layoutResID) {
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    /**
     * Needs the support action bar, so one of the toolbar variants must run first.
     */
    public void toggleToolbar(boolean hide) {
        if (hide) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    public void setBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);
    }

    public void setCloseButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    /**
     * True only when the last adapter item is visible. An empty list never triggers paging.
     */
    public boolean isLastItemDisplayingInLinearLayout(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
        }
        return false;
    }

    /**
     * Same for a staggered grid: the highest position visible across the spans is compared with
     * the last item.
     */
    public boolean isLastItemDisplayingInStaggeredGridLayout(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
            int[] positions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(null);
            int lastVisibleItemPosition = RecyclerView.NO_POSITION;
            for (int position : positions) {
                lastVisibleItemPosition = Math.max(lastVisibleItemPosition, position);
            }
            return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
        }
        return false;
    }
}
