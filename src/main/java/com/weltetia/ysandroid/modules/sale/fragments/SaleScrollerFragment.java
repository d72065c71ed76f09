/*
 * Shows sale groups or goods in one scrolling grid instead of pages. onCreateView inflates the
 * layout, restores the orientation and type from saved state, builds the layout manager and calls
 * initData. initData binds a fresh adapter over the current cursor and sizes the container.
 * setCursor and InitData_ rerun initData once the view exists, and getFirstGroup and
 * getFirstGroupName give fixed answers.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.GridLayoutManager;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.interfaces.CursorInjector;
import com.weltetia.ysandroid.modules.sale.adapters.SaleScrollerAdapter;
import com.weltetia.ysandroid.modules.sale.factories.SaleViewElementBinder;
import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

public class SaleScrollerFragment extends Fragment implements CursorInjector {

    private HorizontalGridView gridView;
    /**
     * Passed straight to GridLayoutManager as its orientation, so it takes RecyclerView's
     * HORIZONTAL or VERTICAL values.
     */
    private int orientation;

    private SaleTypes.SaleFragmentType saleFragmentType;

    private View view;
    private ViewGroup container;

    private Cursor cursor;

    public SaleScrollerFragment() {
        // Required empty public constructor
    }

    public SaleScrollerFragment(int orientation, SaleTypes.SaleFragmentType fragmentType) {
        this.orientation = orientation;
        this.saleFragmentType = fragmentType;
    }

    /**
     * The span is the fixed dimension across the scroll direction: groups use the rows count and
     * goods the columns count from the settings.
     */
    private int getSpanCount() {
        switch (this.saleFragmentType) {
            case FRAGMENT_GROUPS:
                return GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount();

            case FRAGMENT_GOODS:
                return GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount();

            default:
                throw new IllegalArgumentException("Unsupported fragment type " + this.saleFragmentType);
        }
    }

    private void reloadState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            GlobalSettings.ysApp.restoreState(savedInstanceState);
            this.orientation = savedInstanceState.getInt("orientation");
            this.saleFragmentType = SaleTypes.SaleFragmentType.values()[savedInstanceState.getInt("saleFragmentType")];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The type is saved by ordinal, so restoring depends on the order of the enum constants
        // staying the same.
        outState.putInt("orientation", this.orientation);
        outState.putInt("saleFragmentType", this.saleFragmentType.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.sale_groups_scroller_fragment, container, false);
        this.container = container;

        // Must run before initView and initData, which read the restored orientation and type.
        reloadState(savedInstanceState);
        initView(view);
        // Runs before any layout pass, so view.getHeight() is still 0 in this first call. The
        // cursor is whatever setCursor stored before, possibly null.
        initData();

        return view;
    }

    private void initView(View view) {
        gridView = (HorizontalGridView) view.findViewById(R.id.view_scroller);
        GridLayoutManager layoutManager =
                new GridLayoutManager(getContext(), getSpanCount(), this.orientation, false);
        gridView.setLayoutManager(layoutManager);
    }

    /**
     * Each call builds a new binder and adapter, so rerunning it replaces the grid contents.
     */
    private void initData() {
        ViewElementBinder viewElementBinder = SaleViewElementBinder.create(
                getContext(), saleFragmentType, getActivity(), this.cursor, view.getHeight(), 0);
        gridView.setAdapter(new SaleScrollerAdapter(viewElementBinder));

        // The container first gets wrap-content height; for groups it is overridden below with a
        // computed height.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(layoutParams);

        if (saleFragmentType == SaleTypes.SaleFragmentType.FRAGMENT_GROUPS) {
            // Button height is the view's height plus 15 for up to 3 rows, or plus 7 beyond that.
            // The view gets rows times that, doubled, and the container gets 30 more. On the first
            // call, with height 0 and 2 rows: 2 × 15 = 30, doubled to 60, container 90. With 4
            // rows: 4 × 7 = 28, doubled to 56, container 86. Later calls start from the view's
            // laid-out height.
            if (GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount() <= 3) {
                int buttonHeight = view.getHeight() + 15;
                int containerHeight = GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount() * buttonHeight;
                containerHeight += containerHeight;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerHeight + 30);
                container.setLayoutParams(params);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
                view.setLayoutParams(params);
            } else {
                int buttonHeight = view.getHeight() + 7;
                int containerHeight = GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount() * buttonHeight;
                containerHeight += containerHeight;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerHeight + 30);
                container.setLayoutParams(params);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
                view.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Before onCreateView there is no view to fill; onCreateView fills it from this cursor.
        if (view != null) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            });
        }
    }

    @Override
    public void InitData_(int state) {
        initData();
    }

    @Override
    public int getFirstGroup() {
        // Always 0, and the name below is always empty, because this fragment reports no first
        // group.
        return 0;
    }

    @Override
    public String getFirstGroupName() {
        return "";
    }
}
