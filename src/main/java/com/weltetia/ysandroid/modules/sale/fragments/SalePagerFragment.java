/*
 * Shows sale groups or goods as swipeable pages, each page a grid over one shared cursor.
 * onCreateView restores the fragment type, inflates the matching layout and sets up the pager.
 * setCursor stores a cursor and runs initData on the UI thread. initData splits the rows into
 * pages, refreshes the page-number strip held in sell_groups_src and hands the grids to the pager
 * adapter. On the first groups load, the first row is also reported to the activity as a group
 * click. InitData_ forwards an activity event to every page's binder.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.interfaces.CursorInjector;
import com.weltetia.ysandroid.modules.sale.adapters.SalePagerAdapter;
import com.weltetia.ysandroid.modules.sale.adapters.SalePagerSubAdapter;
import com.weltetia.ysandroid.modules.sale.common.ZoomOutPageTransformer;
import com.weltetia.ysandroid.modules.sale.factories.SaleViewElementBinder;
import com.weltetia.ysandroid.modules.sale.interfaces.SaleGroupNotifier;
import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;
import com.weltetia.ysandroid.modules.sale.sell_groups_src;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

import java.util.ArrayList;
import java.util.List;

public class SalePagerFragment extends Fragment implements CursorInjector {

    /**
     * Static, so every instance shares it and it outlives the fragment; reloadState resizes a
     * pager left from an earlier instance.
     */
    public static ViewPager mViewPager;
    private SalePagerAdapter mAdapter;

    /**
     * Holds one grid per page; it is rebuilt on each initData and passed whole to mAdapter.
     */
    private final List<HorizontalGridView> mGridList = new ArrayList<>();
    private SaleTypes.SaleFragmentType saleFragmentType;

    private View view;
    private ViewGroup container;

    private Cursor cursor;

    /**
     * -1 means no group has been reported yet; it is set once, from the first cursor row, on the
     * first groups load.
     */
    private int firstGroupId = -1;
    private String firstGroupName = "";

    public SalePagerFragment() {
        // Required empty public constructor
    }

    /**
     * The type must be known before onCreateView, either from here or from saved state, because
     * every switch below depends on it.
     */
    public SalePagerFragment(SaleTypes.SaleFragmentType fragmentType) {
        this.saleFragmentType = fragmentType;
    }

    /**
     * Cells per page are rows times columns from the settings for this type, so 3 rows by 4
     * columns gives 12.
     */
    private int getPageElementsCount() {
        int rows = 0, columns = 0;
        switch (this.saleFragmentType) {
            case FRAGMENT_GROUPS:
                rows = GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount();
                columns = GlobalSettings.RestaurantGeneralSettings.getGroupsColumnsCount();
                break;

            case FRAGMENT_GOODS:
                rows = GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount();
                columns = GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount();
                break;

            default:
                throw new IllegalArgumentException("Unsupported fragment type " + this.saleFragmentType);
        }

        return rows * columns;
    }

    private int getPageColumnsCount() {
        switch (this.saleFragmentType) {
            case FRAGMENT_GROUPS:
                return GlobalSettings.RestaurantGeneralSettings.getGroupsColumnsCount();

            case FRAGMENT_GOODS:
                return GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount();

            default:
                throw new IllegalArgumentException("Unsupported fragment type " + this.saleFragmentType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState = GlobalSettings.ysApp.setState(outState, -1, "");
        // Stored by ordinal, so reloadState depends on the order of the SaleFragmentType constants
        // staying the same.
        outState.putInt("saleFragmentType", this.saleFragmentType.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs before inflation because the restored type picks the layout.
        reloadState(savedInstanceState);

        View view;
        switch (this.saleFragmentType) {
            case FRAGMENT_GROUPS:
                view = inflater.inflate(R.layout.sale_groups_pager_fragment, container, false);
                break;

            case FRAGMENT_GOODS:
                view = inflater.inflate(R.layout.sales_stocks_pager_fragment, container, false);
                break;

            default:
                view = inflater.inflate(R.layout.sale_groups_pager_fragment, container, false);
                break;
        }

        this.container = container;
        this.view = view;

        initView(view);

        return view;
    }

    private void reloadState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            GlobalSettings.ysApp.restoreState(savedInstanceState);
            this.saleFragmentType = SaleTypes.SaleFragmentType.values()[savedInstanceState.getInt("saleFragmentType")];

            if (mViewPager != null) {
                mViewPager.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void initView(View view) {
        // Page transmission effects
        // ViewPager安装页面切换器 Set page Changer For viewpager
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());

        // VIewpager content adapter
        mAdapter = new SalePagerAdapter();
        mViewPager.setAdapter(mAdapter);

        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void initData() {
        // Drops the grids from a previous load and tells the pager before the new ones are built.
        if (mGridList.size() > 0) {
            mGridList.clear();
            mAdapter.notifyDataSetChanged();
        }

        final int count = this.cursor.getCount();
        final int[] pageElements = {getPageElementsCount()};
        // Ceiling division: 25 rows at 12 per page gives 3 pages, 24 gives 2 and 0 gives 0. A zero
        // cells-per-page setting would throw ArithmeticException.
        final int pagesCount = count % pageElements[0] == 0 ? count / pageElements[0] : count / pageElements[0] + 1;

        sell_groups_src.stocksPages.setVisibility(View.GONE);

        sell_groups_src.stock_page_number_adapter.clear();
        sell_groups_src.stock_page_number_adapter.setPage(0);

        // The page-number strip uses 7 columns below 10 pages and 10 columns from 10 pages on. It
        // stays hidden unless there are at least two pages.
        if (pagesCount < 10) {
            sell_groups_src.stocksPages.setNumColumns(7);
        } else {
            sell_groups_src.stocksPages.setNumColumns(10);
        }

        for (int i = 0; i < pagesCount; i++) {
            sell_groups_src.stock_page_number_adapter.add(i + 1);
        }

        if (pagesCount > 1) {
            sell_groups_src.stocksPages.setVisibility(View.VISIBLE);
        }
        sell_groups_src.stock_page_number_adapter.notifyDataSetChanged();

        view.requestLayout();

        // Read right after requestLayout and before any new layout pass, so this is the view's
        // current height.
        final int fitHeight = view.getHeight();
        int containerHeight = container.getHeight() - 40;
        // Integer division over the goods rows, computed for both types. A container 640 high
        // gives containerHeight 600 and, with 5 goods rows, goodHeight (600 - 100) / 5 = 100. The
        // goods rows count must be non-zero.
        int goodHeight = ((containerHeight - 100)/GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount());

        // Caclulate partially visible rows at the end
        if (SaleTypes.SaleFragmentType.FRAGMENT_GOODS == saleFragmentType) {
            // When the goods rows at goodHeight would be taller than containerHeight, the overflow
            // is divided by goodHeight and rounded, and that many rows are taken off each page.
            // pagesCount was already fixed from the unreduced page size.
            if (containerHeight < (GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount() * goodHeight)) {
                double exceeded = ((containerHeight -
                        (GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount() * goodHeight)) * -1);

                int maxPartiallyVisibleRows = (int)Math.ceil(Math.round(exceeded / goodHeight));
                pageElements[0] =
                        (GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount() - maxPartiallyVisibleRows) *
                        GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount();
            }
        }

        for (int i = 0; i < pagesCount; i++) {
            GridLayoutManager layoutManager =
                    new GridLayoutManager(getContext(), getPageColumnsCount(), RecyclerView.VERTICAL,false);
            final HorizontalGridView gridView = new HorizontalGridView(getContext());
            gridView.setLayoutManager(layoutManager);

            // Each page gets its own binder over the same cursor, with this fragment as its
            // activity callback. The sub-adapter gets the total count, the page size and the page
            // index i.
            final ViewElementBinder viewElementBinder = SaleViewElementBinder.create(
                    getContext(), saleFragmentType, getActivity(), this.cursor, fitHeight, goodHeight);
            viewElementBinder.setActivityCallback(this);

            gridView.setAdapter(new SalePagerSubAdapter(
                    viewElementBinder, count, pageElements[0], i, fitHeight, goodHeight, saleFragmentType));

            mGridList.add(gridView);

            // runOnUiThread runs at once when already on the UI thread, as it is when setCursor
            // scheduled this call.
            sell_groups_src.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gridView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        sell_groups_src.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addGridData(mGridList);
            }
        });

        if (saleFragmentType == SaleTypes.SaleFragmentType.FRAGMENT_GROUPS) {
            try {
                // Only the first groups load reports a click, so reloading the cursor keeps the
                // selected group. Any exception here leaves firstGroupId at -1 for a later load.
                if (this.firstGroupId < 0) {
                    if (this.cursor.moveToFirst()) {
                        if (sell_groups_src.activity instanceof SaleGroupNotifier) {
                            ((SaleGroupNotifier) sell_groups_src.activity).onGroupClick(
                                this.cursor.getInt(this.cursor.getColumnIndex("db_id")),
                                this.cursor.getString(this.cursor.getColumnIndex("name")));
                        }

                        this.firstGroupId = this.cursor.getInt(this.cursor.getColumnIndex("db_id"));
                        this.firstGroupName = this.cursor.getString(this.cursor.getColumnIndex("name"));
                    }
                }
            } catch (Exception e) {}

            sell_groups_src.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For groups, the container wraps its content height.
                    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            });
        }

        // Sends the selected page index to the page-number adapter so the strip follows swipes.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                sell_groups_src.stock_page_number_adapter.setPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // The posted initData reads view and container, so this call must come after onCreateView.
        this.cursor = cursor;
        sell_groups_src.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        });
    }

    @Override
    public int getFirstGroup() {
        // Returns -1 until the first groups load has read a row.
        return firstGroupId;
    }

    @Override
    public String getFirstGroupName() {
        return firstGroupName;
    }

    @Override
    public void InitData_(int state) {
        // Each entry of the grid data is cast back to the HorizontalGridView and
        // SalePagerSubAdapter that initData created, and its binder gets onActivityEvent.
        for (int i = 0; i < mAdapter.getGridData().size(); i++) {
            ((SalePagerSubAdapter) ((HorizontalGridView) mAdapter.getGridData().get(i)).getAdapter()).getViewElementBinder().onActivityEvent();
        }
    }
}
