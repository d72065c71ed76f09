/*
 * Runs the sale screen for one table. It puts a groups fragment and a goods fragment on screen,
 * loads their cursors through SaleGroupsTask, and adds chosen stocks to the table buffer either
 * directly through AddToBuff or through a detail activity. A refresh cycle goes globalRefresh,
 * then BufferRefresh, then postGlobalRefreshActions. It waits for pending additions to finish,
 * then redraws the bill total, the item counter, the lock icon and the client marker from
 * SellData's table info. The stocksInAddProcces entries and the static binder list act as counters
 * of outstanding work, and the refresh, print and bill-change paths poll them before they
 * continue. Static fields such as instance, activity and timerList let other classes reach this
 * screen's state. Going back with an empty group history waits for that work, runs a print task,
 * and finishes the activity when the task succeeds.
 */
package com.weltetia.ysandroid.modules.sale;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.weltetia.ysandroid.ClientsListActivity;
import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.StockInfoTimeout;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.BillsAccountsData;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.GroupsDataServer;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SaleGroupsTask;
import com.weltetia.ysandroid.id_name_pair;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.interfaces.CursorInjector;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.modules.sale.adapters.AccountsAdapter;
import com.weltetia.ysandroid.modules.sale.adapters.StocksPageNumberAdapter;
import com.weltetia.ysandroid.modules.sale.common.dynamicMenuFixedPriceMain;
import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;
import com.weltetia.ysandroid.modules.sale.fragments.SaleScrollerFragment;
import com.weltetia.ysandroid.modules.sale.interfaces.SaleGroupNotifier;
import com.weltetia.ysandroid.modules.sale.interfaces.SaleGroupOrGoodNotifier;
import com.weltetia.ysandroid.modules.sale.models.SaleGoodsBinder;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuff;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuffReponse;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.MedialPrintDocument;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.types.TimerWithId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for one table's sale screen. It listens to view clicks, to group and good clicks from
 * its fragments, to table info notifications and to buffer list changes, and it starts child
 * activities whose results come back through onActivityResult.
 */
public class sell_groups_src extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ITableInfo, YsList.IListNotifier<SellBuffData>, SaleGroupNotifier, Messenger,
		SaleGroupOrGoodNotifier {
	/**
	 * Request code for the stock search screen. The other request codes are literals: 104 for the
	 * client list, 106 for the buffer screen, 113 for a selection package, 114 for the insert/edit
	 * editor and 130 for a dynamic fixed-price menu.
	 */
	private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
	public static StocksPageNumberAdapter stock_page_number_adapter;
	public static GridView stocksPages;
	/**
	 * Its size counts as outstanding work in the wait loops of MedialPrint, globalRefresh and
	 * billChanged, and each of those waits until it is empty.
	 */
	public static ArrayList<Integer> stocksInAddProcces_binder = new ArrayList<Integer>();
	/**
	 * Delayed item timers. runAllItemTasks and a bill click cancel them and run any task that has
	 * not run yet. The list is cleared in onCreate and in onDestroy.
	 */
	public static List<TimerWithId> timerList = new ArrayList<TimerWithId>();
	public static AppCompatTextView mName;
	public static View mLayout = null;
	/**
	 * Id of the group whose contents are shown; -1 stands for the top level. It is restored from
	 * saved state, reset by getInitGroups, and changed by LoadGroups only after a load succeeds.
	 */
	public static int currentGrId = -1;
	/**
	 * Set in onCreate, so getInstance returns the most recently created screen, or null before the
	 * first one.
	 */
	private static sell_groups_src instance;
	public static Activity activity;
	private static final int lastInsertIndex = -1;
	public static ArrayList<SaleGoodsBinder.ViewHolderGood> stocksViewGroups = new ArrayList<SaleGoodsBinder.ViewHolderGood>();
	/**
	 * Id of the stock that addStockToBuff is sending; it goes back to 0 when the add task succeeds
	 * or fails.
	 */
	public static int stock_id_in_progress = 0;
	public Context context = this;
	/**
	 * Stack of the groups the user came from, as (id, name) pairs. Opening a subgroup pushes the
	 * current group, and onBackPressed pops the top entry and loads it.
	 */
	private final ArrayList<id_name_pair> groupsHistory = new ArrayList<id_name_pair>();
	private final boolean recieveMessage = true;
	private GridView mainGrid;
	private LinearLayout infoLayout;
	private TextView infoTable;
	private LinearLayout billFrame;
	private ImageView imgBill;
	private ImageView imgActiveBill;
	private ImageView imgClient;
	private GridView accountsView;
	private ProgressDialog ProgressDialog_2;
	private TextView extraBill;
	private TextView selectedClient;
	private ProgressBar pBar;
	private ProgressBar pBarWorking;
	private TextView progressText;
	private ImageView imgHome;
	private ProgressBar progressBar;
	private ImageView btnSearch;
	private ImageView imgForbidden;
	private String currentGrName = "";
	private TextView mBillTotal;
	private TextView mTableName;
	private TextView mHaveStocksInBuff;
	private ProgressBar pBarWorking_cart;
	/**
	 * Set only by an exit refresh. While it is true, globalRefresh returns at its first guard, and
	 * only the success path of a non-exit refresh or BufferRefresh's OnError clears it.
	 */
	private boolean globalRefreshInProgressBack = false;
	/**
	 * Marks a running refresh, so that a second ordinary refresh (not exit, not bill click)
	 * returns instead of starting in parallel.
	 */
	private boolean globalRefreshInProgress = false;
	private boolean globalRefreshInProgressInit = false;
	private LinearLayout sell_group_header;
	private View separator;
	/**
	 * One entry per addStockToBuff call, added before the task starts so the wait loops can see
	 * it. Entries are marked processed but never removed, so each poll scans every entry.
	 */
	private final ArrayList<stockInProcess> stocksInAddProcces = new ArrayList<stockInProcess>();
	private Cursor groupsCursor;
	private ImageView imgLastStockComments;
	/**
	 * Quantity view of the item that was long-pressed; a request-130 result adds the returned
	 * quantity to its text.
	 */
	private View tmpViewQuantity;
	private View tmpViewQuantityLastStk;
	private Toast toastMessage;
	private boolean firstLogin = true;
	/**
	 * Ensures the client picker is auto-opened at most once for this screen instance.
	 */
	private boolean clientDialogAutoOpened = false;
	private sell_groups_src.MessageReceiver receiver;

	/**
	 * Returns the screen created most recently, or null if onCreate has not run yet.
	 */
	public static sell_groups_src getInstance() {
		return instance;
	}

	/**
	 * The getData flags of EmenuOrders and RestaurantOrderMonitors are replaced with false while
	 * this screen is alive, and with true in onPause and onDestroy. Views must be bound before
	 * initData starts, because initData posts work that touches them. initData runs on a new
	 * thread because it starts the loads and refreshes from there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sell_groups);
		ProgressDialog_2 = new ProgressDialog(this);
		EmenuOrders.getData = new AtomicBoolean(false);
		RestaurantOrderMonitors.getData = new AtomicBoolean(false);
		instance = this;
		activity = this;
		timerList.clear();
		// Restores the current group id and name, and the app state, before the views and data
		// load.
		reloadState(savedInstanceState);
		this.initView();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		});
		thread.start();
	}

	/**
	 * Does nothing on a first start. After recreation it reads the "currentGrId" and
	 * "currentGrName" entries and passes the bundle to the app's restoreState.
	 */
	private void reloadState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentGrId = savedInstanceState.getInt("currentGrId");
			currentGrName = savedInstanceState.getString("currentGrName");
			GlobalSettings.ysApp.restoreState(savedInstanceState);
		}
	}

	/**
	 * Binds every view, routes the header icons' clicks to onClick, and then creates the fragments
	 * and the hidden page-number grid.
	 */
	private void initView() {
		this.billFrame = this.findViewById(R.id.frameLayout_bill);
		this.imgClient = this.findViewById(R.id.sell_group_client_img);
		this.selectedClient = this.findViewById(R.id.selected_client);
		this.imgBill = this.findViewById(R.id.sell_group_bill_info_img);
		this.imgActiveBill = this.findViewById(R.id.sell_group_bill_img);
		this.extraBill = this.findViewById(R.id.extra_bill);
		this.btnSearch = this.findViewById(R.id.sell_group_search_img);
		this.imgForbidden = this.findViewById(R.id.sell_groups_forbidden);
		this.imgHome = this.findViewById(R.id.sell_groups_home_img);
		this.imgLastStockComments = this.findViewById(R.id.sell_last_stock_comment_img);

		this.infoLayout = this.findViewById(R.id.sell_group_footer);
		this.accountsView = this.findViewById(R.id.billLayout);
		this.stocksPages = this.findViewById(R.id.stocksPagesLayout);
		this.progressBar = this.findViewById(R.id.progress_load_data);
		this.progressText = this.findViewById(R.id.progress_load_data_text);
		this.mBillTotal = this.findViewById(R.id.sell_bill_items_counter);
		this.mTableName = this.findViewById(R.id.table_name);
		this.mHaveStocksInBuff = this.findViewById(R.id.haveStocksInBuff);
		this.pBar = this.findViewById(R.id.pBar);
		this.sell_group_header = this.findViewById(R.id.sell_group_header);
		this.pBarWorking = this.findViewById(R.id.working);
		this.pBarWorking_cart = this.findViewById(R.id.working_cart);

		// Auto-sizes the text uniformly between the configured goods min and max font sizes, in 1
		// sp steps, in sp units.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.extraBill,
				GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize(),
				GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize(), 1, TypedValue.COMPLEX_UNIT_SP);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.mTableName,
				GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize(),
				GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize(), 1, TypedValue.COMPLEX_UNIT_SP);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this.mBillTotal,
				GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize(),
				GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize(), 1, TypedValue.COMPLEX_UNIT_SP);

		this.imgClient.setOnClickListener(this);
		this.imgBill.setOnClickListener(this);
		this.imgActiveBill.setOnClickListener(this);
		this.btnSearch.setOnClickListener(this);
		this.billFrame.setOnClickListener(this);
		this.imgHome.setOnClickListener(this);
		this.imgLastStockComments.setOnClickListener(this);

		groupsCursor = null;
		// The extra-bill marker stays hidden until BillsThread finds more than one bill with a
		// non-zero total.
		this.extraBill.setVisibility(View.INVISIBLE);

		// Both fragments are created before any data arrives; getInitGroups and LoadGroups later
		// find them by tag and inject cursors.
		this.addFragments();
		stock_page_number_adapter = new StocksPageNumberAdapter(this, new ArrayList<>());
		stocksPages.setAdapter(stock_page_number_adapter);
		stocksPages.setVisibility(View.GONE);
	}

	/**
	 * Adds the groups fragment first, then the goods fragment, each into its own container.
	 */
	private void addFragments() {
		SaleTypes.SaleFragmentType[] types = {SaleTypes.SaleFragmentType.FRAGMENT_GROUPS, SaleTypes.SaleFragmentType.FRAGMENT_GOODS};

		for (SaleTypes.SaleFragmentType type : types) {
			this.addFragment(type);
		}
	}

	/**
	 * The type picks the container, the tag and the settings mode, and the mode picks the fragment
	 * class. For example, FRAGMENT_GOODS with PAGINATION puts a SalePagerFragment into
	 * sale_groups_stocks_container under "restaurant_goods_fragment_name". selectedTable (0 for
	 * groups, 1 for goods) is passed only to the scrolling fragment. An unknown type or mode
	 * throws IllegalStateException.
	 */
	private void addFragment(@NonNull SaleTypes.SaleFragmentType type) {
		SaleTypes.ViewElementsMode groupElementsMode;
		int container, selectedTable;
		Fragment fragment;

		String fragmentName;

		switch (type) {
			case FRAGMENT_GROUPS:
				groupElementsMode = GlobalSettings.RestaurantGeneralSettings.getGroupElementsMode();
				container = R.id.sale_base_groups_container;
				fragmentName = "restaurant_groups_fragment_name";
				selectedTable = 0;
				break;
			case FRAGMENT_GOODS:
				groupElementsMode = GlobalSettings.RestaurantGeneralSettings.getGoodElementsMode();
				container = R.id.sale_groups_stocks_container;
				fragmentName = "restaurant_goods_fragment_name";
				selectedTable = 1;
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + type);
		}

		switch (groupElementsMode) {
			case SCROLLING:
				fragment = new SaleScrollerFragment(selectedTable, type);
				break;
			case PAGINATION:
				fragment = new SalePagerFragment(type);
				break;
			default:
				throw new IllegalStateException("Unexpected value: " + groupElementsMode);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// replace() removes a fragment left in the container by an earlier instance, so each
		// container holds exactly one fragment with this tag.
		transaction.replace(container, fragment, fragmentName);

		// commit() only schedules the transaction, so findFragmentByTag can still return null for
		// a short while. That is why the cursor callbacks check for a missing fragment.
		transaction.commit();
	}

	/**
	 * Runs on the thread started in onCreate, so every view change is posted with runOnUiThread.
	 * It starts the bill accounts load, shows the busy indicators, shows the table name and loads
	 * the top-level groups. It then applies the known table totals at once and starts a full
	 * refresh on another thread.
	 */
	private void initData() {
		runOnUiThread(this::setBillImage);
		this.checkBillStatus();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pBar.setVisibility(View.VISIBLE);
				imgHome.setVisibility(View.VISIBLE);
				imgBill.setVisibility(View.VISIBLE);
				pBarWorking.setVisibility(View.GONE);
				pBarWorking_cart.setVisibility(View.GONE);
			}
		});

		TableData tableInfo = SellData.getTableInfo();
		if (tableInfo != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The table name also becomes currentGrName, so it is the name saved with the
					// top level when the user opens a subgroup.
					currentGrName = tableInfo.getTableName();
					mTableName.setText(currentGrName);
				}
			});
		}

		loadSaleBaseGroups();

		// Draws the counters from the table info already in memory, so the screen has values
		// before the background refresh below finishes.
		postGlobalRefreshActions(false, true);


		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				globalRefresh(false, true, false);
			}
		});
		thread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets the other modules' getData flags back to true, hides the progress dialog, and empties
	 * the shared timer and view-holder lists so the next screen starts clean.
	 */
	@Override
	protected void onDestroy() {
		EmenuOrders.getData = new AtomicBoolean(true);
		RestaurantOrderMonitors.getData = new AtomicBoolean(true);
		if (ProgressDialog_2 != null) {
			ProgressDialog.hide();
		}
		if (sell_groups_src.timerList != null)
			sell_groups_src.timerList.clear();
		if (sell_groups_src.stocksViewGroups != null)
			sell_groups_src.stocksViewGroups.clear();

		super.onDestroy();
	}


	/**
	 * Shows a group's contents in the goods fragment without pushing history, unlike a click on a
	 * group item in the grid.
	 */
	public void onGroupClick(int gr_id, String gr_name) {

		LoadGroups(gr_id, gr_name);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the current group id and name through the app's setState, so that reloadState can
		// restore them after the activity is recreated.
		outState = GlobalSettings.ysApp.setState(outState, currentGrId, currentGrName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills the groups fragment with top-level groups. It queries again when sell_activity_src
	 * says data was synced, or when its cached cursor is missing or empty; otherwise it reuses the
	 * cached cursor. When check is true and cached data came back empty, it retries once with
	 * check false. For example, two empty results show the error dialog, and closing that dialog
	 * finishes the activity.
	 */
	public void getInitGroups(boolean check) {
		SaleGroupsTask task = new SaleGroupsTask(GlobalSettings.RestaurantGeneralSettings.isDataCached(), new IPrePosActions() {
			@Override
			public void PreAction() {
				// The load indicator appears only when the local database needs synchronising; if
				// that check throws, the code treats it as no sync.
				Boolean shouldSync = false;
				try {
					shouldSync = LocalDatabase.shouldSynchronizeGroupsAndStocks();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (shouldSync) {
					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void PostAction(Object res) {
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);

				groupsCursor = (Cursor) res;

				pBar.setVisibility(View.GONE);
				// Zero rows means there are no active groups or stocks. In cached mode the first
				// failure triggers the one retry before the screen gives up.
				if (groupsCursor.getCount() == 0) {
					if (GlobalSettings.RestaurantGeneralSettings.isDataCached() && check) {
						getInitGroups(false);
					} else {
						CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_active_groups_stocks_na),
								new InfoDialog.InfoDialogListener() {
									@Override
									public void onDialogClick() {
										finish();
									}
								});
						return;
					}
				}

				// Keeps the cursor in sell_activity_src so that a later getInitGroups can skip the
				// query.
				sell_activity_src.groupsCursorCache = groupsCursor;

				Fragment groupsFragment = getSupportFragmentManager().findFragmentByTag(
						"restaurant_groups_fragment_name");

				if (groupsFragment == null) {
					CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_restaurant_groups_fragment));
					return;
				}

				if (groupsFragment instanceof CursorInjector) {
					((CursorInjector) groupsFragment).setCursor(groupsCursor);
				}
			}

			@Override
			public void ErrorAction(final String resp) {
				CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_active_groups_stocks_na));
			}
		});

		// Clearing isSynced here means only the first call after a sync queries again; later calls
		// reuse the cache.
		if (sell_activity_src.isSynced || sell_activity_src.groupsCursorCache == null
				|| sell_activity_src.groupsCursorCache.getCount() == 0) {
			sell_activity_src.isSynced = false;
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -1);
		} else {
			Fragment groupsFragment = getSupportFragmentManager().findFragmentByTag(
					"restaurant_groups_fragment_name");

			// If the groups fragment is not attached yet, the code still runs the query, and its
			// PostAction shows an error if the fragment is still missing. A null fragment also
			// fails the instanceof test below.
			if (groupsFragment == null) {
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, -1);
			}

			if (groupsFragment instanceof CursorInjector) {
				((CursorInjector) groupsFragment).setCursor(sell_activity_src.groupsCursorCache);
			}

			// Reusing the cache always puts the screen back at the top level.
			currentGrId = -1;
			currentGrName = "";
		}
	}

	private void loadSaleBaseGroups() {
		this.getInitGroups(true);
	}

	/**
	 * Loads the contents of group gr_id into the goods fragment. A -1 id with an empty name is
	 * ignored; for example, a history entry of (-1, "") does nothing. currentGrId and
	 * currentGrName change only in PostAction, after a non-empty result or a non-top-level id
	 * reaches the fragment, so a failed load keeps the previous group current.
	 */
	private void LoadGroups(int gr_id, String gr_name) {
		if (gr_id == -1) {
			if (gr_name.isEmpty()) {
				return;
			}
		}
		SaleGroupsTask task = new SaleGroupsTask(GlobalSettings.RestaurantGeneralSettings.isDataCached(), new IPrePosActions() {
			@Override
			public void PreAction() {
				Boolean shouldSync = false;
				try {
					shouldSync = LocalDatabase.shouldSynchronizeGroupsAndStocks();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (shouldSync) {
					progressBar.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void PostAction(Object res) {
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);

				groupsCursor = (Cursor) res;
				// An empty result is an error only at the top level; a subgroup with no items
				// still gets its empty cursor.
				if (gr_id == -1 && groupsCursor.getCount() == 0) {
					CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_active_groups_stocks_na));
					return;
				}

				Fragment goodsFragment = getSupportFragmentManager().findFragmentByTag(
						"restaurant_goods_fragment_name");

				if (goodsFragment == null) {
					CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_restaurant_goods_fragment));
					return;
				}

				if (goodsFragment instanceof CursorInjector) {
					((CursorInjector) goodsFragment).setCursor(groupsCursor);
				}

				currentGrId = gr_id;
				currentGrName = gr_name;

			}

			@Override
			public void ErrorAction(final String resp) {
				CustomDialogs.showErrorMessage(sell_groups_src.this, getString(R.string.err_active_groups_stocks_na));
			}
		});

		// Unlike getInitGroups, this runs on AsyncTask's default executor and passes the group id
		// as the only parameter.
		task.execute(gr_id);
	}

	/**
	 * Leaves the screen by way of a print. It first flushes the pending item timers, then on a
	 * background thread shows a dialog and polls every 100 ms until every add entry is processed
	 * and the binder list is empty, and then calls MedialPrintEndExit. stocksInProgress starts at
	 * 1 so the loop polls at least once. Example: two unprocessed adds and one binder entry give
	 * toWait 3 and the loop keeps waiting. This loop has no iteration limit.
	 */
	private void MedialPrint() {

		runAllItemTasks();
		final int[] stocksInProgress = {0};
		final int[] tockInProgressBinder = {0};
		stocksInProgress[0] += 1;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressDialog.show(context, "Печат на марки към принтери...");
					}
				});

				int toWait = stocksInProgress[0] + tockInProgressBinder[0];
				while (toWait != 0) {
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}

					stocksInProgress[0] = 0;
					for (int i = 0; i < stocksInAddProcces.size(); i++) {
						if (!stocksInAddProcces.get(i).isProcessed()) {
							stocksInProgress[0] += 1;
						}
					}

					tockInProgressBinder[0] = stocksInAddProcces_binder.size();
					toWait = stocksInProgress[0] + tockInProgressBinder[0];
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressDialog.hide();
					}
				});
				MedialPrintEndExit();
			}
		});
		thread.start();
	}

	@Override
	public void onBackPressed() {
		// -2 stands for empty history, because -1 is a real group id (the top level).
		String gr_name = "";
		int gr_id = -2;

		if (!groupsHistory.isEmpty()) {
			gr_id = groupsHistory.get(groupsHistory.size() - 1).getId();
			gr_name = groupsHistory.get(groupsHistory.size() - 1).getName();
			groupsHistory.remove(groupsHistory.size() - 1);
		}

		// With no history left, back means leaving the screen, which goes through the
		// print-and-exit path instead of closing at once.
		if (gr_id == -2) {
			MedialPrint();
			return;
		} else {
			LoadGroups(gr_id, gr_name);
		}
	}

	/**
	 * Redraws the client marker and the bill icon from the table info. It does nothing when
	 * imgBill is null, which is the case before initView has bound the views.
	 */
	private void localRefresh() {
		if (imgBill == null) {
			return;
		}
		refreshClient();
		setBillImage();
	}

	/**
	 * Reloads the table buffer and redraws the screen. isBillClicked flushes the item timers and,
	 * after the wait, opens the buffer screen instead of running BufferRefresh. isAccount_change
	 * makes the post-refresh step reload the bill accounts. exit sets the flag that blocks later
	 * refreshes. The background wait polls every 250 ms for up to 60 rounds, about 15 seconds,
	 * until no add is pending.
	 */
	void globalRefresh(final boolean isBillClicked, final boolean isAccount_change, final boolean exit) {
		final int[] stocksInProgress = {0};
		final int[] tockInProgressBinder = {0};

		// A bill click first flushes the delayed item timers. Each timer is cancelled, and any
		// task that has not run yet runs on its own thread, then removes its entry from the
		// shared list.
		if (isBillClicked) {
			// Iterates over a copy because the spawned threads remove entries from timerList while
			// this loop is still running.
			for (final Iterator<TimerWithId> iterator = new ArrayList<TimerWithId>(timerList).iterator(); iterator.hasNext(); ) {
				final TimerWithId timer = iterator.next();
				timer.timer.cancel();
				timer.timer.purge();
				if (!timer.isRunned) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							timer.timer.cancel();
							timer.timer.purge();
							timer.task.run();
							synchronized (timerList) {
								timerList.remove(timer);
							}
						}
					});
					thread.start();
				}
			}
		}
		if (globalRefreshInProgressBack) {
			return;
		}
		// A bill click or an exit refresh may start while another refresh is running; an ordinary
		// refresh may not.
		if (!exit && globalRefreshInProgress && !isBillClicked) {
			return;
		}
		if (exit) {
			globalRefreshInProgressBack = true;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isBillClicked) {
					ProgressDialog.show(sell_groups_src.this, "Синхронизиране ...");
				}
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pBar.setVisibility(View.VISIBLE);
				imgBill.setVisibility(View.INVISIBLE);
				pBarWorking_cart.setVisibility(View.VISIBLE);
			}
		});

		// Set before the wait thread starts, so a call arriving during the wait returns at the
		// guard above.
		globalRefreshInProgress = true;
		final BufferRefresh refresh = new BufferRefresh(new IManagePosAction() {
			@Override
			public void OnSuccess() {
				// After an exit refresh, OnSuccess returns without clearing the three flags and
				// without running the post actions. The Back flag therefore stays set, and every
				// later globalRefresh returns at its first guard.
				if (exit) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
							ProgressDialog.hide();
						}
					});
					return;
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
						}
					});
				}

				globalRefreshInProgressBack = false;
				globalRefreshInProgress = false;
				globalRefreshInProgressInit = false;
				sell_groups_src.this.postGlobalRefreshActions(isBillClicked, isAccount_change);
			}

			@Override
			public void OnError(final String resp) {
				// On error all three flags are cleared, so the next refresh can run.
				globalRefreshInProgressBack = false;
				globalRefreshInProgress = false;
				globalRefreshInProgressInit = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.VISIBLE);
						imgBill.setVisibility(View.VISIBLE);
						pBarWorking.setVisibility(View.GONE);
						pBarWorking_cart.setVisibility(View.GONE);
						ProgressDialog.hide();
						CustomDialogs.showErrorMessage(getApplicationContext(), resp);
					}
				});
			}
		}, new IPrePosActions() {
			@Override
			public void PreAction() {
			}

			@Override
			public void PostAction(Object result) {
			}

			// This error path clears the in-progress flags but not the Back flag.
			@Override
			public void ErrorAction(final String resp) {
				globalRefreshInProgress = false;
				globalRefreshInProgressInit = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.VISIBLE);
						imgBill.setVisibility(View.VISIBLE);
						pBarWorking.setVisibility(View.GONE);
						pBarWorking_cart.setVisibility(View.GONE);
						ProgressDialog.hide();
						CustomDialogs.showErrorMessage(getApplicationContext(), resp);
					}
				});
			}
		}, this);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The extra 1 makes toWait positive, so the loop always polls at least once before
				// it decides.
				stocksInProgress[0] += 1;
				int toWait = stocksInProgress[0] + tockInProgressBinder[0];
				int iteration = 0;
				while (toWait > 0 && iteration < 60) {
					try {
						Thread.sleep(250);
					} catch (Exception ex) {
					}
					iteration += 1;
					// The counter is set to 1 and then decreased by 1, so it ends up equal to the
					// number of unprocessed add entries. Example: entries [processed, unprocessed,
					// unprocessed] give 1 + 2 - 1 = 2.
					stocksInProgress[0] = 1;
					for (int i = 0; i < stocksInAddProcces.size(); i++) {
						if (!stocksInAddProcces.get(i).isProcessed()) {
							stocksInProgress[0] += 1;
						}
					}

					stocksInProgress[0] -= 1;
					tockInProgressBinder[0] = stocksInAddProcces_binder.size();

					toWait = stocksInProgress[0] + tockInProgressBinder[0];
				}

				if (iteration > 60) {
					globalRefreshInProgress = false;
					globalRefreshInProgressInit = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
							ProgressDialog.hide();
							CustomDialogs.showErrorMessage(getApplicationContext(),
									"Извличането на данните отне повече време. Моля опитайте отново");
						}
					});

					return;
				}

				if (!isBillClicked) {
					// BufferRefresh gets the table id and runs on the thread pool; its callbacks
					// above clear the flags and run the post actions.
					refresh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SellData.getTableInfo().getTableId());
				} else {
					// A bill click does no network refresh; clearing the flags here lets the
					// buffer screen's return trigger a normal refresh.
					globalRefreshInProgress = false;
					globalRefreshInProgressInit = false;
					globalRefreshInProgressBack = false;
					sell_groups_src.this.postGlobalRefreshActions(isBillClicked, isAccount_change);
				}
			}
		});
		thread.start();
	}

	/**
	 * Runs the "MEDIAL_PRINT" document task. Before it starts, the home and bill icons are swapped
	 * for the busy indicators. On success the activity finishes. On error the icons return, the
	 * dialog hides and the message is shown, and the screen stays open.
	 */
	private void MedialPrintEndExit() {
		MedialPrintDocument task = new MedialPrintDocument("MEDIAL_PRINT", getApplicationContext(), true, false,
				new AsyncTaskActions<String>() {
					@Override
					public void PreAction() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialog.show(sell_groups_src.this, "Моля изчакайте ...");
							}
						});
					}

					@Override
					public void PostAction(String result) {

					}
				}, new IManagePosAction() {
			@Override
			public void OnSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.VISIBLE);
						imgBill.setVisibility(View.VISIBLE);
						pBarWorking.setVisibility(View.GONE);
						pBarWorking_cart.setVisibility(View.GONE);
						pBar.setVisibility(View.GONE);
						finish();
					}
				});
			}

			@Override
			public void OnError(final String resp) {
				try {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
							pBar.setVisibility(View.GONE);
						}
					});

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressDialog.hide();
							CustomDialogs.showErrorMessage(sell_groups_src.this, resp);
						}
					});
				} catch (Exception ex) {

				}
			}
		});
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.INVISIBLE);
						imgBill.setVisibility(View.INVISIBLE);
						pBarWorking.setVisibility(View.VISIBLE);
						pBarWorking_cart.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.VISIBLE);
					}
				});

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		thread.start();
	}

	/**
	 * With a bill click, opens the buffer screen with request code 106; an OK result from it
	 * finishes this screen. Otherwise it reloads the bill accounts when needed and the per-stock
	 * quantities on a background thread, and updates the total, the item counter, the lock icon
	 * and the client marker on the UI thread.
	 */
	private void postGlobalRefreshActions(final boolean isBillClicked, final boolean isAccount_change) {
		if (isBillClicked) {
			Intent intent = new Intent(sell_groups_src.instance, sell_buff_src.class);
			intent.putExtra("requestCode", 0);
			startActivityForResult(intent, 106);
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (isAccount_change) {
						checkBillStatus();
					}

					// Runs off the UI thread together with the optional bill reload, so it can run
					// at the same time as the UI updates below.
					SaleGoodsBinder.SetStocksQuantityInBuf();
				}
			});
			thread.start();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.GONE);
					ProgressDialog.hide();
					CheckTableLockStatus();
					// These lines read SellData's table info without a null check, so they expect
					// the table info to be set once the screen is running.
					mBillTotal.setText(String.valueOf(SellData.getTableInfo().getStringFormatedTableSum()));
					if (SellData.getTableInfo().hasItems()) {
						mHaveStocksInBuff.setVisibility(View.VISIBLE);
						mHaveStocksInBuff.setText(String.valueOf(SellData.getTableInfo().getItemsCount()));
					} else {
						mHaveStocksInBuff.setVisibility(View.GONE);
					}
					// Opens the client picker automatically, once, when the setting is on and the table
					// has no active client. The picker needs the document info of a refresh.
					if (!clientDialogAutoOpened && SellData.getTableInfo().getDocumentInfo() != null) {
						clientDialogAutoOpened = true;
						if (GlobalSettings.RestaurantGeneralSettings.getAutoOpenClientDialog() && !SellData.getTableInfo().isClientActive()) {
							imgClient.callOnClick();
						}
					}
				}
			});

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localRefresh();
					ProgressDialog.hide();
				}
			});
		}

	}

	/**
	 * Subscribes to table info updates while the screen is visible and starts a refresh. Because
	 * initData also starts one, the in-progress flag makes whichever call comes second return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ProgressDialog.hide();
		TableData tableInfo = SellData.getTableInfo();
		if (tableInfo != null)
			tableInfo.subscribeForTableInformation(this);

		firstLogin = false;

		globalRefresh(false, true, false);
	}

	/**
	 * Reverses onResume: unsubscribes from table info, and sets the other modules' getData flags
	 * back to true while this screen is not in the foreground.
	 */
	@Override
	protected void onPause() {
		if (ProgressDialog_2 != null) {
			ProgressDialog.hide();
		}
		EmenuOrders.getData = new AtomicBoolean(true);
		RestaurantOrderMonitors.getData = new AtomicBoolean(true);

		TableData tableInfo = SellData.getTableInfo();
		if (tableInfo != null)
			tableInfo.unSubscribeForTableInformation();

		super.onPause();
	}

	private void CheckTableLockStatus() {
		if (SellData.getTableInfo().isLocked()) {
			imgForbidden.setVisibility(View.VISIBLE);
		} else {
			imgForbidden.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes clicks by view id. The bill frame, the bill image and the cart spinner all start a
	 * bill-click refresh. The home icon and its spinner start the print-and-exit path.
	 */
	@Override
	public void onClick(View v) {
		ArrayList<Integer> lockClickIds = new ArrayList<Integer>();
		lockClickIds.add(billFrame.getId());
		lockClickIds.add(imgBill.getId());
		lockClickIds.add(pBarWorking_cart.getId());
		ArrayList<Integer> medialPrintIds = new ArrayList<Integer>();
		medialPrintIds.add(pBarWorking.getId());
		medialPrintIds.add(imgHome.getId());

		if (v.getId() == imgClient.getId()) {
			Intent intent = new Intent(this, ClientsListActivity.class);

			if (SellData.getTableInfo().getClientInfo() != null) {
				if (SellData.getTableInfo().getClientInfo().getId() > 0) {
					intent.putExtra("CLIENT_ID", SellData.getTableInfo().getClientInfo().getId());
					intent.putExtra("CLIENT_NAME", SellData.getTableInfo().getClientInfo().getName());
				}
			}

			// The client picker needs the document type, so without document info a refresh is
			// started instead. The user has to tap again once it has arrived.
			if (SellData.getTableInfo().getDocumentInfo() == null) {
				globalRefresh(false, false, false);
				return;
			}

			intent.putExtra("DOC_TYPE", SellData.getTableInfo().getDocumentInfo().getId());
			intent.putExtra("IS_FROM_SALES", true);
			startActivityForResult(intent, 104);
		} else if (lockClickIds.contains(v.getId())) {
			globalRefresh(true, false, false);
		} else if (v.getId() == btnSearch.getId()) {
			Intent intent = new Intent(this, StockSearchActivity.class);
			// The search screen is limited to the current sub id, passed as "storeId"; its result
			// comes back under REQUEST_CODE_ACTIVITY_STOCK_SEARCH.
			intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
			this.startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
		} else if (v.getId() == imgActiveBill.getId()) {
			this.AnimateBillAccounts();
		} else if (medialPrintIds.contains(v.getId())) {
			MedialPrint();
		} else if (v.getId() == imgLastStockComments.getId()) {
			try {
				this.openLastInsertedStockComments();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the editor in edit mode for the last row of the buffer to be sent.
	 * getLastInsertedStock only decides whether to open it, which needs that stock to exist with a
	 * positive id. The row's comments go in both as the stock's comments and as "InBuffComments",
	 * and the result returns as request 114. Otherwise an info message appears.
	 */
	private void openLastInsertedStockComments() throws ExecutionException, InterruptedException {
		SellBuffData lastStock = SellData.getTableInfo().getLastInsertedStock();

		if (lastStock != null && lastStock.getId() > 0) {
			ArrayList<SellBuffData> buffData = SellData.getTableInfo().getBufferSend();

			SellBuffData currentStk = buffData.get(buffData.size() - 1);

			// Rebuilds a stock record from the buffer row. The modifier flag becomes 1 or 0, and
			// the unknown group fields are passed as -1 or null.
			GroupsDataServerB data = new GroupsDataServerB(currentStk.getId(), currentStk.getName(),
					currentStk.getKindType(), currentStk.getPrice(), -1, currentStk.getKindType(),
					currentStk.getReqModifier() == true ? 1 : 0, -1, currentStk.getQuantity(), null, null,
					currentStk.getComments());

			Bundle bundle = new Bundle();
			bundle.putSerializable("Stock", data);
			bundle.putSerializable("InBuffComments", currentStk.getComments());

			final Intent intent = new Intent(this, SellInsertStockInBufferWithTabs.class);

			intent.putExtra("BuffId", currentStk.getBuff_id());
			intent.putExtra("EditMode", true);
			intent.putExtra("Quantity", currentStk.getQuantity());
			intent.putExtras(bundle);

			this.startActivityForResult(intent, 114);

		} else {
			CustomDialogs.showInfoMessage(this, getBaseContext().getString(R.string.err_restaurant_unprinted_good_na),
					() -> {
					});
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
		if (adapter.getId() == mainGrid.getId()) {
			this.mainGridItemClick(null, null);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long id) {
		if (adapter.getId() == mainGrid.getId()) {
			return this.mainGridItemLongClick(null, null);
		}
		return false;
	}

	private void stockActionEnd(GroupsDataServerB selected) {
		if (groupsCursor == null) {
			return;
		}
		if (selected == null) {
			return;
		}
		GroupsDataServerB.ItemType tip = selected.getTip();
	}

	/**
	 * Disables the header while the click is handled; the addStockToBuff callbacks enable it
	 * again. A group click flushes the pending item timers, pushes the current group onto the
	 * history and loads the clicked group. A stock click clears its comment selections and hands
	 * it to InsertStockType.
	 */
	private void mainGridItemClick(GroupsDataServerB data, SaleGoodsBinder.ViewHolderGood viewGroup) {
		sell_group_header.setEnabled(false);

		GroupsDataServerB selected = data;

		GroupsDataServerB.ItemType tip = selected.getTip();
		if (tip == GroupsDataServerB.ItemType.GROUP) {
			int gr_id = selected.getId();

			runAllItemTasks();

			groupsHistory.add(new id_name_pair(sell_groups_src.currentGrId,
					currentGrName));
			LoadGroups(gr_id, selected.getName());
		} else if (tip == GroupsDataServerB.ItemType.STOCK) {
			if (selected != null) {
				// Clears comment selections so choices made earlier are not copied into the new
				// buffer row by addStockToBuff.
				for (int i = 0; i < selected.getComments().size(); i++) {
					selected.getComments().get(i).setSelected(false);
				}
			}

			InsertStockType(selected, viewGroup);
		}
	}

	/**
	 * Sends a stock down one of four paths, checked in this order: selection package (request
	 * 113), dynamic fixed-price menu (130), the editor when quantity input is on or the stock
	 * needs a modifier (114), and otherwise a direct add to the buffer. A stock error text is
	 * thrown and shown as an error dialog. For example, a plain stock with no modifier and
	 * quantity input off goes straight to addStockToBuff.
	 */
	private void InsertStockType(GroupsDataServerB selected, SaleGoodsBinder.ViewHolderGood viewGroup) {

		try {


			if (selected.getKindType() == GroupsDataServer.StockType.SELECTION_PACKAGE.getValue()) {
				final Intent intent = new Intent(this, SellSelectionPackage.class);

				intent.putExtra("StockID", selected.getId());
				intent.putExtra("StockName", selected.getName());
				intent.putExtra("ViewHeight", 250);
				this.startActivityForResult(intent, 113);

			} else if (selected.getKindType() == GroupsDataServer.StockType.DYNAMIC_MENU_FIXED_PRICE.getValue()) {
				Bundle bundle = new Bundle();
				if (selected.getError().length() > 0) {
					throw new Exception(selected.getError());
				}
				bundle.putSerializable("Stock", selected);

				final Intent intent = new Intent(this, dynamicMenuFixedPriceMain.class);

				intent.putExtra("StockID", selected.getId());
				intent.putExtra("StockName", selected.getName());
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 130);
			} else if (GlobalSettings.RestaurantGeneralSettings.isGoodsInputQuantity() || selected.getReqModifier()) {
				Bundle bundle = new Bundle();

				if (selected.getError().length() > 0) {
					throw new Exception(selected.getError());
				}
				bundle.putSerializable("Stock", selected);
				bundle.putBoolean("reqModifier", selected.getReqModifier());
				bundle.putSerializable("InBuffComments", new ArrayList<SellBuffData>());

				final Intent intent = new Intent(this, SellInsertStockInBufferWithTabs.class);
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 114);

			} else {
				this.addStockToBuff(selected, viewGroup);
			}
		} catch (final Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CustomDialogs.showErrorMessage(sell_groups_src.this, ex.getMessage());
				}
			});
		}
		return;
	}

	/**
	 * Blocks the caller through get() until the stock info task has finished; it yields null when
	 * the proxy call throws.
	 */
	private GroupsDataServerB getStockInfo(Integer p_stock_id) throws ExecutionException, InterruptedException {
		return new getStockInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p_stock_id,
				GlobalSettings.ysApp.getSubId()).get();
	}

	/**
	 * Long-pressing a stock always opens an editor instead of adding it directly: the dynamic menu
	 * screen for a fixed-price menu, otherwise the insert editor. It also stores the item's
	 * quantity view for updating when the result comes back. Returns true when an editor was
	 * opened, and false for groups, null data, a stock error or an exception.
	 */
	private boolean mainGridItemLongClick(GroupsDataServerB dataToAdd, SaleGoodsBinder.ViewHolderGood viewItem) {

		GroupsDataServerB selected = dataToAdd;
		if (selected == null) {
			return false;
		}
		if (selected.getTip() != GroupsDataServerB.ItemType.GROUP) {
			try {

				if (selected.getError().length() > 0) {
					CustomDialogs.showErrorMessage(this, selected.getError());
					return false;
				}

				if (selected.getKindType() == GroupsDataServer.StockType.DYNAMIC_MENU_FIXED_PRICE.getValue()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("Stock", selected);
					final Intent intent = new Intent(this, dynamicMenuFixedPriceMain.class);
					intent.putExtra("StockID", selected.getId());
					intent.putExtra("StockName", selected.getName());
					intent.putExtras(bundle);
					this.startActivityForResult(intent, 130);
					tmpViewQuantity = viewItem.itemView.findViewById(R.id.sell_stock_view_quantity);
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("Stock", selected);
					bundle.putSerializable("InBuffComments", new ArrayList<SellBuffData>());
					Intent intent = new Intent(getApplicationContext(), SellInsertStockInBufferWithTabs.class);
					intent.putExtras(bundle);
					this.startActivityForResult(intent, 114);
					tmpViewQuantity = viewItem.itemView.findViewById(R.id.sell_stock_view_quantity);
					tmpViewQuantityLastStk = viewItem.itemView.findViewById(R.id.sell_stock_view_quantity);
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns 0 when there is no cursor or the lookup throws. getColumnIndex itself returns -1 for
	 * a column the cursor lacks.
	 */
	private int GetIndex(String f_name) {
		if (groupsCursor == null) {
			return 0;
		}
		try {
			return groupsCursor.getColumnIndex(f_name);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Builds an item from the row the cursor points at, with currentGrId as its parent. Any
	 * failure shows a toast and returns null.
	 */
	private GroupsDataServer getCurrentItem() {
		try {
			return new GroupsDataServer(groupsCursor.getInt(GetIndex("db_id")),
					groupsCursor.getString(GetIndex("name")), groupsCursor.getInt(GetIndex("tip")),
					groupsCursor.getDouble(GetIndex("price")), sell_groups_src.currentGrId,
					groupsCursor.getInt(GetIndex("stk_type")), groupsCursor.getInt(GetIndex("req_modifier")),
					groupsCursor.getString(GetIndex("comments")));
		} catch (Exception ex) {
			Toast.makeText(this, " GroupsDataServer --> getCurrentItem: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	/**
	 * Database type 0 means a group; any other value means a stock.
	 */
	private GroupsDataServerB.ItemType GetTip(int db_tip) {

		return (db_tip == 0 ? GroupsDataServerB.ItemType.GROUP : GroupsDataServerB.ItemType.STOCK);
	}

	/**
	 * Bill ids 1 to 6 pick the matching numbered icon. Any other id, including 0 when there is no
	 * table info, shows the icon for 1.
	 */
	private void setBillImage() {
		int billId = SellData.getTableInfo() != null ? SellData.getTableInfo().getBillId() : 0;

		switch (billId) {
			case 1:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_one_thin_svgrepo_com));
				break;
			case 2:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_two_thin_svgrepo_com));
				break;
			case 3:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_three_thin_svgrepo_com));
				break;
			case 4:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_four_thin_svgrepo_com));
				break;
			case 5:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_five_thin_svgrepo_com));
				break;
			case 6:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_six_thin_svgrepo_com));
				break;
			default:
				imgActiveBill.setImageDrawable(ContextCompat.getDrawable(this,
						R.drawable.ic_number_square_one_thin_svgrepo_com));
				break;
		}
	}

	/**
	 * Sends one buffer row for the stock, with only its selected comments, to AddToBuff on the
	 * thread pool. On success the row joins the table info with the returned buff_id, its add
	 * entry is marked processed and a refresh starts. On error or exception the entry is marked
	 * processed too, so the wait loops do not block on it, and the icons and header are restored.
	 * Returns false on every path shown.
	 */
	public boolean addStockToBuff(final GroupsDataServerB selected, final SaleGoodsBinder.ViewHolderGood viewItem) throws Exception {
		try {
			ArrayList<CommentsData> com = new ArrayList<CommentsData>();
			for (int i = 0; i < selected.getComments().size(); i++) {
				if (selected.getComments().get(i).isSelected()) {
					com.add(selected.getComments().get(i));
				}
			}

			sell_groups_src.stock_id_in_progress = selected.getId();

			final SellBuffData row = new SellBuffData(getApplicationContext(), selected.getId(), 0,
					selected.getName(), selected.getQuantity(), selected.getPrice(), true,
					selected.getKindType(), selected.getReqModifier(), com, selected.getIsReadyFromKitech());
			YsList<SellBuffData> rows = new YsList<SellBuffData>();

			rows.add(row);

			// The entry is registered before the task starts, so a refresh or print that begins
			// now waits for this add.
			stocksInAddProcces.add(new stockInProcess(selected.getId()));

			AddToBuff task = new AddToBuff(new IManagePosAction() {
				@Override
				public void OnSuccess() {


				}

				@Override
				public void OnError(final String resp) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (viewItem != null) {
										viewItem.itemView.findViewById(R.id.stockAction).callOnClick();
									}
								}
							});
						}
					});
					thread.start();

					sell_groups_src.stock_id_in_progress = 0;

					for (stockInProcess item : stocksInAddProcces) {
						// Matches either the stock id or its p_id, so an entry registered under
						// the parent id is released as well.
						if (item.getId().equals(selected.getId()) || item.getId().equals(selected.p_id)) {
							item.setProcessed(true);
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
							CustomDialogs.showErrorMessage(sell_groups_src.this, resp);
						}
					});

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (viewItem != null) {
								viewItem.itemView.findViewById(R.id.stockAction).callOnClick();
							}
						}
					});

					sell_group_header.setEnabled(true);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
						}
					});

					try {
						sell_group_header.setEnabled(true);
					} catch (Exception ex) {

						ex.printStackTrace();
					}

				}
			}, getApplicationContext(), new AsyncTaskActions<AddToBuffReponse>() {

				@Override
				public void PreAction() {

				}

				@Override
				public void PostAction(AddToBuffReponse result) {
					sell_groups_src.stock_id_in_progress = 0;
					// An empty error string means the server accepted the row; only then is it
					// added locally and given its buffer id.
					if (result.error.length() == 0) {
						try {
							SellData.getTableInfo().AddStockBuff(row);
						} catch (Exception ex) {

						}
						row.setBuff_id(result.buff_id);

						if (viewItem != null) {
							setLastStkInfo(row, viewItem.itemView);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									viewItem.itemView.findViewById(R.id.stockAction).callOnClick();
								}
							});
						} else {
							setLastStkInfo(row, null);
						}

						for (stockInProcess item : stocksInAddProcces) {
							if (item.getId().equals(selected.getId()) || item.getId().equals(selected.p_id)) {
								item.setProcessed(true);
							}
						}
						// Reloads the buffer from the server, so the totals and counters include
						// the row just added.
						globalRefresh(false, true, false);
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (viewItem != null) {
											viewItem.itemView.findViewById(R.id.stockAction).callOnClick();
										}
									}
								});
							}
						});
						thread.start();
					}

					sell_group_header.setEnabled(true);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rows);
		} catch (final Exception ex) {
			try {
				for (stockInProcess item : stocksInAddProcces) {
					if (item.getId().equals(selected.getId()) || item.getId().equals(selected.p_id)) {
						item.setProcessed(true);
					}
				}
				sell_group_header.setEnabled(true);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.VISIBLE);
						imgBill.setVisibility(View.VISIBLE);
						pBarWorking.setVisibility(View.GONE);
						pBarWorking_cart.setVisibility(View.GONE);
					}
				});

				throw (new Exception("Възникна грешка при добавяне на стоката в буфера" + ex.getMessage()));
			} catch (final Exception ex2) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgHome.setVisibility(View.VISIBLE);
						imgBill.setVisibility(View.VISIBLE);
						pBarWorking.setVisibility(View.GONE);
						pBarWorking_cart.setVisibility(View.GONE);
					}
				});
				ex2.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Handles child results by request code and then always hides the progress views and redraws
	 * locally. 106 OK finishes this screen. 113 adds a package stock the child has not added. 130
	 * raises the shown quantity. Search fetches the stock and routes it like a grid click. 114
	 * only reads the returned values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final GroupsDataServerB selected;
		int quantity = 0;
		boolean isNew = false;
		boolean isModify = false;

		switch (requestCode) {
			case 106:
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			case 104:
				break;
			case 118:
				if (resultCode != RESULT_OK) {
					pBar.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					localRefresh();
				}
				break;
			case 113:
				if (resultCode == RESULT_OK) {
					// The package screen reports through "isAdded" whether it has already added
					// the stock; if not, it is added here with the returned quantity.
					if (!data.getBooleanExtra("isAdded", false)) {
						selected = (GroupsDataServerB) data.getSerializableExtra("Stock");
						selected.setQuantity(data.getDoubleExtra("Quantity", 1.0));

						try {
							for (int i = 0; i < selected.getComments().size(); i++) {
								selected.getComments().get(i).setSelected(false);
							}
							addStockToBuff(selected, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				break;
			case 130:
				if (resultCode == RESULT_OK) {
					selected = (GroupsDataServerB) data.getSerializableExtra("Stock");
					quantity = (int) Math.floor(data.getDoubleExtra("Quantity", 1.0));
					isNew = data.getBooleanExtra("isAdded", false);

					if (isNew && tmpViewQuantity != null) {
						tmpViewQuantity.setVisibility(View.VISIBLE);
						TextView viewItem = (TextView) tmpViewQuantity;
						// Example: the view shows "2" and the result holds 1.7; floor gives 1, so
						// the view shows "3".
						viewItem.setText(String.valueOf(quantity + Integer.valueOf(viewItem.getText().toString())));
					}
				}
				break;
			case REQUEST_CODE_ACTIVITY_STOCK_SEARCH:
				if (resultCode == RESULT_OK) {
					final StockInfoPagedResult.StockInfo clickedStock = (StockInfoPagedResult.StockInfo) data
							.getSerializableExtra("clickedStockInfo");

					GroupsDataServerB stingInfo = new GroupsDataServerB(GroupsDataServerB.ItemType.STOCK,
							clickedStock.getStockId(), clickedStock.getStockName(), -1, -1.0, null, null);

					try {
						// Fetches full stock info synchronously on the UI thread; the search
						// result carries only the id and name.
						stingInfo = this.getStockInfo(stingInfo.getId());
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}

					// the lookup yields null when the stock info could not be loaded
					if (stingInfo == null) {
						return;
					}

					if (stingInfo.getError().length() > 0) {
						CustomDialogs.showErrorMessage(this, stingInfo.getError());
						return;
					}

					// A searched stock always starts with quantity 1 and no selected comments, and
					// then takes the same route as a grid click.
					stingInfo.setQuantity(1.0);

					for (int i = 0; i < stingInfo.getComments().size(); i++) {
						stingInfo.getComments().get(i).setSelected(false);
					}

					this.InsertStockType(stingInfo, null);
				}
				break;
			case 114:
				if (resultCode == RESULT_OK) {
					selected = (GroupsDataServerB) data.getSerializableExtra("Stock");
					quantity = (int) Math.floor(data.getDoubleExtra("Quantity", 1.0));
					isNew = data.getBooleanExtra("isAdded", false);
					isModify = data.getBooleanExtra("editMode", false);
				}
				break;
		}
		pBar.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		imgHome.setVisibility(View.VISIBLE);
		pBarWorking.setVisibility(View.GONE);

		localRefresh();
	}

	/**
	 * Reloads the table's bill accounts on the thread pool; BillsThread redraws the accounts grid
	 * and counters when it finishes.
	 */
	private void checkBillStatus() {
		BillsThread task = new BillsThread();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void refreshClient() {
		if (SellData.getTableInfo().isClientActive()) {
			selectedClient.setVisibility(View.VISIBLE);
		} else {
			selectedClient.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs a StockInfoTimeout task for the newly added row. It remembers the row's view before the
	 * task starts, and after the task does a local refresh. A null row, or a failure to start the
	 * task, does nothing.
	 */
	private void setLastStkInfo(final SellBuffData lastStock, final View viewItem) {

		if (lastStock == null) {
			return;
		}
		try {
			StockInfoTimeout task = new StockInfoTimeout(new IPrePosActions() {
				@Override
				public void PreAction() {
					tmpViewQuantityLastStk = viewItem;
					setLastStockName(lastStock);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.start();
				}

				@Override
				public void PostAction(Object result) {
					localRefresh();
				}

				@Override
				public void ErrorAction(String resp) {
					setLastStockName(lastStock);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
		}
	}

	private void setLastStockName(SellBuffData lastStock) {
	}

	/**
	 * The bill image's tag tracks the accounts strip: null or 0 means collapsed and expands it, 1
	 * means expanded and collapses it. The accounts are reloaded each time.
	 */
	private void AnimateBillAccounts() {
		if (imgActiveBill.getTag() == null || (int) imgActiveBill.getTag() == 0) {
			expand(accountsView);
		} else if (imgActiveBill.getTag() != null && (int) imgActiveBill.getTag() == 1) {
			collapse(accountsView);
		}

		checkBillStatus();
	}

	/**
	 * Grows the view from 1 px toward 50 px and switches to WRAP_CONTENT on the last frame. The
	 * duration is 50 divided by the screen density, for example 25 ms at density 2.0. The tag is
	 * set to 1 at once, not when the animation ends.
	 */
	private void expand(final View v) {
		v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final int height = 50;
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? RelativeLayout.LayoutParams.WRAP_CONTENT
						: (int) (height * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int) (height / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
		imgActiveBill.setTag(1);
	}

	/**
	 * Shrinks the view from 50 px to 0 and hides it on the last frame; the tag is set to 0 at
	 * once.
	 */
	private void collapse(final View v) {
		final int height = 50;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = height - (int) (height * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int) (height / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
		imgActiveBill.setTag(0);
	}

	/**
	 * Buffer list notification. It skips the redraw while a global refresh runs, because that
	 * refresh redraws at its end, and it always reports the item as accepted.
	 */
	@Override
	public boolean itemAdd(SellBuffData item) {
		if (globalRefreshInProgress) {
			return true;
		}

		localRefresh();
		return true;
	}

	@Override
	public void itemChanged(SellBuffData item) {

	}

	@Override
	public void itemRemoved(SellBuffData item) {

	}

	/**
	 * Cancels every timer and runs each task that has not run yet, on the calling thread, pausing
	 * 50 ms after each. Unlike the bill-click path, it walks the live list and leaves its entries
	 * in place.
	 */
	public void runAllItemTasks() {
		for (Iterator<TimerWithId> iterator = timerList.iterator(); iterator.hasNext(); ) {
			TimerWithId item = iterator.next();
			item.timer.cancel();
			item.timer.purge();

			if (!item.isRunned) {
				item.task.run();
			}

			try {
				Thread.sleep(50);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Called when the table's bill changes. It flushes the item timers, then runs the print task
	 * and blocks until the task completes; the task's PreAction waits with no limit until no add
	 * is pending. Afterwards it redraws locally, unless a global refresh is running.
	 */
	@Override
	public void billChanged() {
		runAllItemTasks();
		MedialPrintDocument task = new MedialPrintDocument("MEDIAL_PRINT", getApplicationContext(), true, false,
				new AsyncTaskActions<String>() {
					@Override
					public void PreAction() {

						int stocksInProgress = 0;
						for (int i = 0; i < stocksInAddProcces.size(); i++) {
							if (!stocksInAddProcces.get(i).isProcessed()) {
								stocksInProgress += 1;
							}
						}

						// Counts unprocessed add entries plus binder entries; the loop checks
						// again every 100 ms until both are zero.
						int toWait = stocksInProgress + stocksInAddProcces_binder.size();
						while (toWait != 0) {
							try {
								Thread.sleep(100);
							} catch (Exception ex) {
							}

							stocksInProgress = 0;

							for (int i = 0; i < stocksInAddProcces.size(); i++) {
								if (!stocksInAddProcces.get(i).isProcessed()) {
									stocksInProgress += 1;
								}
							}

							toWait = stocksInProgress + stocksInAddProcces_binder.size();
						}
					}

					@Override
					public void PostAction(String result) {
					}
				}, new IManagePosAction() {
			@Override
			public void OnSuccess() {
			}

			@Override
			public void OnError(final String resp) {

				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressDialog.hide();
							imgHome.setVisibility(View.VISIBLE);
							imgBill.setVisibility(View.VISIBLE);
							pBarWorking.setVisibility(View.GONE);
							pBarWorking_cart.setVisibility(View.GONE);
							pBar.setVisibility(View.GONE);
						}
					});
				} catch (Exception ex) {

				}
			}
		});

		try {
			// get() makes the caller wait for the whole print. Any exception from it is swallowed,
			// and the local refresh still runs.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (Exception e) {
		}

		if (globalRefreshInProgress) {
			return;
		}
		localRefresh();
	}

	@Override
	public void OnMessageReceived(int message_id, Object message_object) {
	}

	/**
	 * Fragment callback for a tap; the click is handled later on the UI thread, and the method
	 * reports it as handled immediately.
	 */
	@Override
	public boolean onGroupOrGoodClick(final GroupsDataServerB data, final SaleGoodsBinder.ViewHolderGood view) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView tv = view.itemView.findViewById(R.id.adding_quantity);
						mainGridItemClick(data, view);
					}
				});
			}
		});
		thread.start();
		return true;
	}

	@Override
	public boolean onGroupOrGoodLongClick(GroupsDataServerB data, SaleGoodsBinder.ViewHolderGood view) {
		return mainGridItemLongClick(data, view);
	}

	/**
	 * Tracks one buffer add by stock id; processed goes from false to true when the add ends in
	 * any way.
	 */
	public class stockInProcess {
		private final Integer id;
		private boolean processed;

		public stockInProcess(Integer id) {
			this.id = id;
			this.processed = false;
		}

		public void setProcessed(boolean val) {
			this.processed = val;
		}

		public Integer getId() {
			return this.id;
		}

		public boolean isProcessed() {
			return this.processed;
		}


	}

	/**
	 * Loads full stock info through the method proxy. params[0] is the stock id and params[1] is
	 * the sub id. Returns null on failure, and the caller reads the result through get().
	 */
	private class getStockInfo extends AsyncTask<Integer, Void, GroupsDataServerB> {
		@Override
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected GroupsDataServerB doInBackground(Integer... params) {
			GroupsDataServerB data = null;

			try {
				data = MethodProxy.GetProxy().GetStockInfo(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return data;
		}

		@Override
		protected void onPostExecute(GroupsDataServerB data) {
		}
	}

	/**
	 * Loads the bill accounts for the current table and safe accounts. A failure gives an empty
	 * list. On completion it rebuilds the accounts grid with one column per account and refreshes
	 * the item counter for the active bill.
	 */
	private class BillsThread extends AsyncTask<Void, Void, ArrayList<BillsAccountsData>> {
		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		protected ArrayList<BillsAccountsData> doInBackground(Void... params) {
			ArrayList<BillsAccountsData> data;
			try {
				data = MethodProxy.GetProxy().getBillsInfo(SellData.getTableInfo().getTableId(),
						GlobalSettings.ysApp.getSafeAccounts());
			} catch (Exception e) {
				e.printStackTrace();

				data = new ArrayList<>();
			}

			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<BillsAccountsData> result) {
			pBar.setVisibility(View.GONE);
			accountsView.setNumColumns(result.size());
			AccountsAdapter adapter = new AccountsAdapter(sell_groups_src.this, result);
			accountsView.setAdapter(adapter);

			// When the accounts adapter reports a change, such as a different bill being chosen, a
			// full refresh with bill reload follows.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					globalRefresh(false, true, false);
				}
			});

			int counter = 0;
			for (BillsAccountsData item : result) {
				if (item.getTotal() != 0) {
					counter += 1;
				}

				if (item.getId() == SellData.getTableInfo().getBillId()) {
					if (SellData.getTableInfo().getItemsCount() > 0) {
						mHaveStocksInBuff.setVisibility(View.VISIBLE);
						mHaveStocksInBuff.setText(String.valueOf(SellData.getTableInfo().getItemsCount()));
					} else {
						mHaveStocksInBuff.setVisibility(View.GONE);
					}
				}
			}

			// The extra-bill marker appears when more than one account has a non-zero total; for
			// example totals 12.5, 0 and 3 give 2. It is never hidden here.
			if (counter > 1) {
				extraBill.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reacts to the "com.weltetia.ysandroid.MESSAGE" broadcast. When its extras set
	 * "GlobalRefresh_message" to true, it starts an ordinary refresh without reloading the bill
	 * accounts.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.weltetia.ysandroid.MESSAGE")) {
				Bundle extras = intent.getExtras();

				if (extras.getBoolean("GlobalRefresh_message", false) == true) {
					globalRefresh(false, false, false);
				}
			}
		}

	}
}
