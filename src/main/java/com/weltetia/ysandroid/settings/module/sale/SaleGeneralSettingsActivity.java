/*
 * Lets the user edit the sale module's general settings, held in
 * GlobalSettings.RestaurantGeneralSettings, and write them back. onCreate binds the views.
 * loadRestaurantGeneralSettings then copies each stored value into its widget and builds the two
 * default-type spinners from resource id and name arrays, filtered by the stored active lists.
 * Every registered click goes through onClick: save, also reached from back, copies the widgets
 * into the settings, persists them with GlobalSettings.SaveSettings and finishes; the list buttons
 * open multi-choice dialogs or other screens and rebuild the spinners after a confirmed choice.
 * The fields defaultDocType and defaultPayType are shared by loading, the spinner listeners and
 * saving, and must be set before the spinners are filled.
 */
package com.weltetia.ysandroid.settings.module.sale;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;
import com.weltetia.ysandroid.settings.MultiChoiceRestaurantDialog;
import com.weltetia.ysandroid.settings.module.common.ModuleSettingsActivity;
import com.weltetia.ysandroid.settings.work_place;
import com.weltetia.ysandroid.threads.getAllUsersWithTablePermisionsThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SaleGeneralSettingsActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Values sent as the "settingsModule" extra to sell_activity_src, telling it whether tables
	 * are being picked for the e-menu (1) or for the order monitor (2).
	 */
	private final int ACTIVE_EMENU_TABLES = 1;
	private final int ACTIVE_ORDER_MONITOR_TABLES = 2;

	private ImageView btnBack;
	private ImageView btnSave;

	private Button groupsSelectVisibility;
	private Button tablesEmenuActive;
	private Button tablesOrderMonitor;
	private CheckBox chbGoodsShowName;
	private CheckBox chbGoodsShowPrice;
	private CheckBox chbGoodsShowImage;
	private CheckBox chbGoodsShowQuantity;
	private CheckBox chbBuffShowBarcodeField;

	private CheckBox chbGoodsInputQuantity;
	private CheckBox chbEmenuActiveNotifications;
	private CheckBox chbActiveOrderMenuNotifications;
	private CheckBox chbYsPowerSaver;
	private Button btnActiveUserFilterOrderMonitor;
	private RadioButton noUserFilterOrderMonitor;
	private RadioButton useUserFilterOrderMonitor;
	private LinearLayout eMenuSelectLayout;
	private LinearLayout orderMonitorSelectLayout;
	private EditText etGoodsMinFontSize;
	private EditText etGoodsMaxFontSize;
	private RadioButton dataServerSync;
	private RadioButton dataCached;
	private RadioButton groupsModePagination;
	private RadioButton groupsModeScrolling;
	private RadioButton goodsModePagination;
	private RadioButton goodsModeScrolling;
	private EditText tablesColumnsCount;
	private EditText groupsRowCount;
	private EditText groupsColumnsCount;
	private EditText goodsRowCount;
	private EditText goodsColumnsCount;
	private Spinner spnrDefaultDoc;
	private Spinner spnrDefaultPayType;
	private CheckBox cbxAutoOpenClientDialog;
	private Button btnActivePayTypes;
	private Button btnActiveDocTypes;

	/**
	 * Backing lists of the two spinner adapters. initSpinnerData replaces them with new lists, and
	 * the selection listeners and the save loops read whatever list the field holds at that
	 * moment, which is the one behind the current adapter.
	 */
	ArrayList<work_place> defaultDocList = new ArrayList<>();
	ArrayList<work_place> defaultPeyTypes = new ArrayList<>();
	/**
	 * User list from the last fetch for the order-monitor user filter dialog; each fetch replaces
	 * it.
	 */
	JSONArray users = new JSONArray();

	private ArrayAdapter<work_place> adpDefaultDoc;
	private ArrayAdapter<work_place> adpDefaultPayType;
	/**
	 * Ids, not spinner positions, of the default pay and document types. They are loaded from
	 * settings, updated when a spinner row is picked and written back on save.
	 */
	private int defaultPayType;
	private int defaultDocType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Views must be bound before loading, because loading writes into them and attaches
		// listeners to them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_general_settings_activity);
		initView();
		loadRestaurantGeneralSettings();
	}

	private void initView()
	{
		btnBack = findViewById(R.id.options_back_button);
		btnSave = findViewById(R.id.options_save_button);

		groupsSelectVisibility = findViewById(R.id.groups_select_visibility);
		tablesEmenuActive = findViewById(R.id.emenu_active_tables);
		tablesOrderMonitor = findViewById(R.id.order_monitor_active_tables);

		chbGoodsInputQuantity = findViewById(R.id.goods_input_quantity_checkBox);
		chbEmenuActiveNotifications = findViewById(R.id.active_emenu_module);
		chbActiveOrderMenuNotifications = findViewById(R.id.active_order_monitor);
		chbYsPowerSaver = findViewById(R.id.ys_powersaver);
		chbGoodsShowName = findViewById(R.id.goods_show_name_checkBox);
		chbGoodsShowPrice = findViewById(R.id.goods_show_price_checkBox);
		chbGoodsShowImage = findViewById(R.id.goods_show_image_checkBox);
		chbGoodsShowQuantity = findViewById(R.id.goods_show_quantity_checkBox);
		chbBuffShowBarcodeField = findViewById(R.id.buff_show_barcode_field);
		etGoodsMinFontSize = findViewById(R.id.goods_min_font_size);
		etGoodsMaxFontSize = findViewById(R.id.goods_max_font_size);
		dataServerSync = findViewById(R.id.data_server_sync);
		dataCached = findViewById(R.id.data_cached);
		groupsModePagination = findViewById(R.id.groups_mode_pagination);
		groupsModeScrolling = findViewById(R.id.groups_mode_scrolling);
		goodsModePagination = findViewById(R.id.goods_mode_pagination);
		goodsModeScrolling = findViewById(R.id.goods_mode_scrolling);
		tablesColumnsCount = findViewById(R.id.tables_columns_count);
		groupsRowCount = findViewById(R.id.groups_row_count);
		groupsColumnsCount = findViewById(R.id.groups_columns_count);
		goodsRowCount = findViewById(R.id.goods_row_count);
		goodsColumnsCount = findViewById(R.id.goods_columns_count);
		spnrDefaultDoc = findViewById(R.id.defaultDocType);
		spnrDefaultPayType = findViewById(R.id.defaultPayType);
		cbxAutoOpenClientDialog = findViewById(R.id.autoShowClientSearchDialog);
		btnActivePayTypes = findViewById(R.id.activePayTypes);
		btnActiveDocTypes = findViewById(R.id.activeDocTypes);
		btnActiveUserFilterOrderMonitor = findViewById(R.id.active_users_order_monitor);
		noUserFilterOrderMonitor = findViewById(R.id.noUserFilter);
		useUserFilterOrderMonitor = findViewById(R.id.useUserFilter);
		eMenuSelectLayout = findViewById(R.id.eMenuSelectLayout);
		orderMonitorSelectLayout = findViewById(R.id.orderMonitorSelectLayout);

		// Picking the "no user filter" radio fades the user button out and sets it GONE only when
		// the fade ends. Picking the other radio makes the button VISIBLE first, because a GONE
		// view would not show the fade-in.
		noUserFilterOrderMonitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					btnActiveUserFilterOrderMonitor.animate()
							.alpha(0.0f)
							.setDuration(300)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									btnActiveUserFilterOrderMonitor.setVisibility(View.GONE);
								}
							});
				}
				else {
					btnActiveUserFilterOrderMonitor.setVisibility(View.VISIBLE);
					// A listener is set even though it does nothing. The view's animator keeps the
					// last listener it was given, and would otherwise still run the hiding
					// callback when this fade-in ends.
					btnActiveUserFilterOrderMonitor.animate()
							.alpha(1.0f)
							.setDuration(300)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
								}
							});
				}
			}
		});

		// Shows or hides the e-menu table selection block with the same pattern: VISIBLE before
		// fading in, GONE only after the fade-out completes.
		chbEmenuActiveNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					eMenuSelectLayout.setVisibility(View.VISIBLE);
					// Empty listener, for the same reason as on the user filter button: it
					// replaces the hiding callback left by an earlier fade-out.
					eMenuSelectLayout.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animator) {
							super.onAnimationEnd(animator);
						}
					});
				}
				else  {
					eMenuSelectLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							eMenuSelectLayout.setVisibility(View.GONE);
						}
					});
				}
			}
		});

		// Same fade pattern, and the same reason for the empty listener, for the order-monitor
		// table selection block.
		chbActiveOrderMenuNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					orderMonitorSelectLayout.setVisibility(View.VISIBLE);
					orderMonitorSelectLayout.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animator) {
							super.onAnimationEnd(animator);
						}
					});
				}
				else  {
					orderMonitorSelectLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							orderMonitorSelectLayout.setVisibility(View.GONE);
						}
					});
				}
			}
		});

		// Only these views go through onClick. The other checkboxes, radios and text fields are
		// read directly when saving.
		btnBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnActivePayTypes.setOnClickListener(this);
		btnActiveDocTypes.setOnClickListener(this);
		groupsSelectVisibility.setOnClickListener(this);
		tablesEmenuActive.setOnClickListener(this);
		tablesOrderMonitor.setOnClickListener(this);
		chbGoodsShowName.setOnClickListener(this);
		chbGoodsShowImage.setOnClickListener(this);
		chbGoodsShowQuantity.setOnClickListener(this);
		btnActiveUserFilterOrderMonitor.setOnClickListener(this);
	}

	/**
	 * Finds the adapter row whose work_place id equals the given id and selects it. With no match,
	 * or an empty adapter, position 0 is selected. Example: adapter ids [5, 7, 9] with id 7 select
	 * position 1; id 4 selects position 0.
	 */
	private void setSpinnerPosition(Spinner spinner, int id, ArrayAdapter<work_place> adapter) {
		int position = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getId() == id) {
				position = i;
				break;
			}
		}
		spinner.setSelection(position);
	}

	private void loadRestaurantGeneralSettings()
	{
		// setChecked fires the checkbox listeners only when the state actually changes. The
		// explicit alpha and visibility calls after each one make the blocks match the stored
		// value in either case.
		loadActiveTablesSetting();
		chbGoodsInputQuantity.setChecked(GlobalSettings.RestaurantGeneralSettings.isGoodsInputQuantity());
		chbEmenuActiveNotifications.setChecked(GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul());
		if(chbEmenuActiveNotifications.isChecked())
		{
			eMenuSelectLayout.animate().alpha(1.0f);
			eMenuSelectLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			eMenuSelectLayout.animate().alpha(0.0f);
			eMenuSelectLayout.setVisibility(View.GONE);
		}
		chbActiveOrderMenuNotifications.setChecked(GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor());
		if(chbActiveOrderMenuNotifications.isChecked())
		{
			orderMonitorSelectLayout.animate().alpha(1.0f);
			orderMonitorSelectLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			orderMonitorSelectLayout.animate().alpha(0.0f);
			orderMonitorSelectLayout.setVisibility(View.GONE);
		}
		chbYsPowerSaver.setChecked(GlobalSettings.RestaurantGeneralSettings.isYsPowerSaver());
		chbGoodsShowName.setChecked(GlobalSettings.RestaurantGeneralSettings.isGoodsShowName());
		chbGoodsShowPrice.setChecked(GlobalSettings.RestaurantGeneralSettings.isGoodsShowPrice());
		chbGoodsShowImage.setChecked(GlobalSettings.RestaurantGeneralSettings.isGoodsShowImage());
		chbGoodsShowQuantity.setChecked(GlobalSettings.RestaurantGeneralSettings.isGoodsShowQuantity());
		chbBuffShowBarcodeField.setChecked(GlobalSettings.RestaurantGeneralSettings.isBuffShowBarcodeField());
		etGoodsMaxFontSize.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize()));
		tablesColumnsCount.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getTablesColumnsCount()));
		groupsRowCount.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getGroupsRowsCount()));
		groupsColumnsCount.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getGroupsColumnsCount()));
		goodsRowCount.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getGoodsRowsCount()));
		goodsColumnsCount.setText(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount()));
		if(chbActiveOrderMenuNotifications.isChecked())
		{
			orderMonitorSelectLayout.animate().alpha(1.0f);
			orderMonitorSelectLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			orderMonitorSelectLayout.animate().alpha(0.0f);
			orderMonitorSelectLayout.setVisibility(View.GONE);
		}
		// Exactly one radio of the user filter pair is checked here, which runs the noUserFilter
		// listener if its state changes.
		if(GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor())
		{
			btnActiveUserFilterOrderMonitor.animate().alpha(1.0f);
			btnActiveUserFilterOrderMonitor.setVisibility(View.VISIBLE);
			useUserFilterOrderMonitor.setChecked(true);
		}
		else{
			btnActiveUserFilterOrderMonitor.animate().alpha(0.0f);
			btnActiveUserFilterOrderMonitor.setVisibility(View.GONE);
			noUserFilterOrderMonitor.setChecked(true);
		}

		// Each radio pair gets one button checked from a single boolean. Saving reads only one
		// button of each pair, so the other is implied.
		if(GlobalSettings.RestaurantGeneralSettings.isDataCached())
			dataCached.setChecked(true);
		else
			dataServerSync.setChecked(true);

		if(GlobalSettings.RestaurantGeneralSettings.isGroupsModePagination())
			groupsModePagination.setChecked(true);
		else
			groupsModeScrolling.setChecked(true);

		if(GlobalSettings.RestaurantGeneralSettings.isGoodsModePagination())
			goodsModePagination.setChecked(true);
		else
			goodsModeScrolling.setChecked(true);
		cbxAutoOpenClientDialog.setChecked(GlobalSettings.RestaurantGeneralSettings.getAutoOpenClientDialog());
		// These ids must be read before initSpinnerData, because setSpinnerPosition picks the
		// spinner row from these fields.
		defaultDocType = GlobalSettings.RestaurantGeneralSettings.getDefaultDocType();
		defaultPayType = GlobalSettings.RestaurantGeneralSettings.getDefaultPayType();

		// Type 2 builds the document-type spinner and type 1 the pay-type spinner.
		initSpinnerData(2);
		initSpinnerData(1);

		// Each pick stores the id of the chosen row, not its position. The listeners are attached
		// after the adapters and positions are set.
		spnrDefaultDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				defaultDocType = defaultDocList.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		spnrDefaultPayType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				defaultPayType = defaultPeyTypes.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Parses each stored table list as a JSON array and sets its button label. An empty array gets
	 * the first fixed text, a non-empty one the second. Text that is not valid JSON leaves the
	 * label unchanged and only prints the stack trace. Also called from onResume.
	 */
	private void loadActiveTablesSetting()
	{
		String activeEmenuTables = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();

		try {
			JSONArray activeEmenuTablesJSONArray = new JSONArray(activeEmenuTables);

			if (activeEmenuTablesJSONArray.length() == 0)
				tablesEmenuActive.setText("Всички маси");
			else
				tablesEmenuActive.setText("Частично избрани маси");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String activeOrderMonitorTables = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();

		try {
			JSONArray activeOrderMonitorTablesJSONArray = new JSONArray(activeOrderMonitorTables);

			if (activeOrderMonitorTablesJSONArray.length() == 0)
				tablesOrderMonitor.setText("Всички маси");
			else
				tablesOrderMonitor.setText("Частично избрани маси");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds one spinner's list from parallel resource arrays of ids and names, keeping only ids
	 * found in the stored active list. The outer loop runs over the resource ids, so rows follow
	 * resource order, not stored order: resource ids [1, 2, 3] with active [3, 1] give rows for 1,
	 * then 3. Stored ids missing from the resources are dropped. A failed settings read leaves the
	 * active list empty and so the spinner empty. Any type other than 1 or 2 does nothing.
	 */
	private void initSpinnerData(int type_of_spinner)
	{
		String[] doctype_names;
		int[] doctype_ids;
		Resources ss = getResources();

		if( 2 == type_of_spinner )  // type_of_spinner 2 = activeDocTypes, 1 = activePayTypes...
		{
			doctype_ids = ss.getIntArray(R.array.sell_doc_ids);
			defaultDocList = new ArrayList<>();
			// Starts as an empty array, so a failed read below still leaves an array of length 0
			// for the loops.
			JSONArray activeDocTypes = new JSONArray();

			try {
				activeDocTypes = GlobalSettings.RestaurantGeneralSettings.getActiveDocTypes();
			} catch (Exception e){}

			doctype_names = ss.getStringArray(R.array.sell_doc_text);
			String[] activeDocNames = new String[activeDocTypes.length()];

			defaultDocList.clear();
			for (int i = 0; i < doctype_ids.length ; i++)
			{
				for (int j = 0; j < activeDocTypes.length(); j++)
				{
					try
					{
						// The break ends the inner loop at the first match, so a stored list
						// holding the same id twice still yields one row per resource id.
						if (doctype_ids[i] == activeDocTypes.getInt(j))
						{
							// activeDocNames is indexed by position in the stored list, so only
							// slots of ids that were found get a name.
							activeDocNames[j] = doctype_names[i];

							work_place temp_work_place = new work_place(activeDocNames[j], activeDocTypes.getInt(j));
							defaultDocList.add(temp_work_place);

							break;
						}
					}
					catch (Exception e){}
				}
			}

			adpDefaultDoc = new ArrayAdapter<work_place>(this, android.R.layout.simple_spinner_dropdown_item, defaultDocList);
			spnrDefaultDoc.setAdapter(adpDefaultDoc);
			adpDefaultDoc.notifyDataSetChanged();
			// Re-selects the remembered default. If that id is no longer active, row 0 is
			// selected.
			setSpinnerPosition(spnrDefaultDoc, defaultDocType, adpDefaultDoc);
		}
		else if (1 == type_of_spinner)
		{
			doctype_ids = ss.getIntArray(R.array.sell_pay_types_ids);
			defaultPeyTypes = new ArrayList<>();
			// Same empty start as for document types; the pay spinner follows pay resource order.
			JSONArray activePayTypes = new JSONArray();

			try {
				activePayTypes = GlobalSettings.RestaurantGeneralSettings.getActivePayTypes();
			} catch (Exception e){}

			String[] activePayNames = new String[activePayTypes.length()];
			String[] defaultPayNames = ss.getStringArray(R.array.sell_pay_types_text);

			for (int i = 0; i < doctype_ids.length; i++)
			{
				for (int j = 0; j < activePayTypes.length(); j++)
				{
					try
					{
						if (doctype_ids[i] == activePayTypes.getInt(j))
						{
							activePayNames[j] = defaultPayNames[i];

							work_place temp_work_place = new work_place(activePayNames[j], activePayTypes.getInt(j));
							defaultPeyTypes.add(temp_work_place);

							break;
						}
					}
					catch (Exception e){}
				}
			}

			adpDefaultPayType = new ArrayAdapter<work_place>(this, android.R.layout.simple_spinner_dropdown_item, defaultPeyTypes);
			spnrDefaultPayType.setAdapter(adpDefaultPayType);
			adpDefaultPayType.notifyDataSetChanged();
			setSpinnerPosition(spnrDefaultPayType, defaultPayType, adpDefaultPayType);
		}
	}

	/**
	 * Copies every widget into GlobalSettings.RestaurantGeneralSettings in memory; persisting is
	 * left to the caller. Integer.parseInt throws NumberFormatException on empty or non-numeric
	 * text. In that case the setters that already ran keep their new values and the later ones are
	 * skipped.
	 */
	private void saveRestaurantGeneralSettings()
	{
		GlobalSettings.RestaurantGeneralSettings.setGoodsInputQuantity(chbGoodsInputQuantity.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(chbEmenuActiveNotifications.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setOrderMonitorActiveModule(chbActiveOrderMenuNotifications.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setYsPowerSaver(chbYsPowerSaver.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setGoodsShowName(chbGoodsShowName.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setGoodsShowPrice(chbGoodsShowPrice.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setGoodsShowImage(chbGoodsShowImage.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setGoodsShowQuantity(chbGoodsShowQuantity.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setBuffShowBarcodeField(chbBuffShowBarcodeField.isChecked());
		// Both font sizes come from the max field, and the minimum is stored as max minus one. A
		// max of 14 stores 13 and 14.
		GlobalSettings.RestaurantGeneralSettings.setGoodsMinFontSize( Integer.parseInt(etGoodsMaxFontSize.getText().toString()) - 1 );
		GlobalSettings.RestaurantGeneralSettings.setGoodsMaxFontSize( Integer.parseInt(etGoodsMaxFontSize.getText().toString()) );
		GlobalSettings.RestaurantGeneralSettings.setDataCached(dataCached.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(useUserFilterOrderMonitor.isChecked());
		GlobalSettings.RestaurantGeneralSettings.setGroupElementsMode(groupsModePagination.isChecked() ? SaleTypes.ViewElementsMode.PAGINATION : SaleTypes.ViewElementsMode.SCROLLING);
		GlobalSettings.RestaurantGeneralSettings.setGoodElementsMode(goodsModePagination.isChecked() ? SaleTypes.ViewElementsMode.PAGINATION : SaleTypes.ViewElementsMode.SCROLLING);
		GlobalSettings.RestaurantGeneralSettings.setTablesColumnsCount(Integer.parseInt(tablesColumnsCount.getText().toString()));
		GlobalSettings.RestaurantGeneralSettings.setGroupsRowsCount(Integer.parseInt(groupsRowCount.getText().toString()));
		GlobalSettings.RestaurantGeneralSettings.setGroupsColumnsCount(Integer.parseInt(groupsColumnsCount.getText().toString()));
		GlobalSettings.RestaurantGeneralSettings.setGoodsRowsCount(Integer.parseInt(goodsRowCount.getText().toString()));
		GlobalSettings.RestaurantGeneralSettings.setGoodsColumnsCount(Integer.parseInt(goodsColumnsCount.getText().toString()));
		GlobalSettings.RestaurantGeneralSettings.setAutoOpenClientDialog(cbxAutoOpenClientDialog.isChecked());

		// Looks up the selected spinner row in the backing list by name and takes its id. If
		// nothing is selected, as with an empty spinner, or no name matches, defaultDocType keeps
		// the value it already holds from loading or the last pick.
		for (int i = 0; i < defaultDocList.size(); i++)
		{
			work_place selectedItemObject = null;

			try
			{
				selectedItemObject = (work_place) spnrDefaultDoc.getSelectedItem();
			}
			catch (Exception ignore){}

			if (selectedItemObject == null)
				break;

			if (selectedItemObject.getName().equals(defaultDocList.get(i).getName()))
			{
				defaultDocType = defaultDocList.get(i).getId();
				break;
			}
		}
		GlobalSettings.RestaurantGeneralSettings.setDefaultDocType(defaultDocType);

		// Same name lookup for the pay type, with the same fallback to the held defaultPayType.
		for (int i = 0; i < defaultPeyTypes.size(); i++)
		{
			work_place selectedItemObject = null;

			try
			{
				selectedItemObject = (work_place) spnrDefaultPayType.getSelectedItem();
			}
			catch (Exception ignore){}

			if (selectedItemObject == null)
				break;

			if(selectedItemObject.getName().equals(defaultPeyTypes.get(i).getName()))
			{
				defaultPayType = defaultPeyTypes.get(i).getId();
				break;
			}
		}
		GlobalSettings.RestaurantGeneralSettings.setDefaultPayType(defaultPayType);
	}

	/**
	 * Only shows an error when goods would show neither name nor image. It does not block saving
	 * or change either box.
	 */
	private void validateSelectedSettings()
	{
		if( !chbGoodsShowName.isChecked() && !chbGoodsShowImage.isChecked() )
			CustomDialogs.showErrorMessage(SaleGeneralSettingsActivity.this, getString(R.string.err_restaurant_general_settings_goods_name_image_na));
	}

	private void selectGroupsVisibility()
	{
		Intent intent = new Intent(this, SaleActiveGroupsActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows an info dialog and, when the dialog's action runs, calls the callback with null; a
	 * null callback is allowed. Exceptions from building the dialog are printed and swallowed.
	 */
	private void showMessage(String title, String message, ICallBack_Object callBack)
	{
		try
		{
			new InfoDialog(this).show(title, message, () ->
			{
				if (callBack != null)
					callBack.CallMe(null);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the table picker in e-menu mode when a sub id is set. Otherwise it loads the subs on
	 * the thread pool. Exactly one result is stored with GlobalSettings.setSub and the method
	 * calls itself to retry. A null result or several results show an error whose dialog callback
	 * opens ModuleSettingsActivity. An empty list does nothing.
	 */
	private void selectEmenuTableActive()
	{
		if(GlobalSettings.ysApp.getSubId() > 0)
		{
			Intent intent = new Intent(this, sell_activity_src.class);
			Bundle b = new Bundle();
			b.putInt("settingsModule", ACTIVE_EMENU_TABLES);
			intent.putExtras(b);
			startActivity(intent);
		}
		else
		{
			new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>()
			{
				@Override
				public void PreAction() {}

				@Override
				public void PostAction(ArrayList<SubsData> result)
				{
					// The two ifs are independent: a null result matches only the first, size 1
					// only the second, and size 0 neither.
					if ( null == result || result.size() > 1)
					{
						showMessage(getString(R.string.cap_error), getString(R.string.err_store_na), dialog -> startActivity(new Intent(SaleGeneralSettingsActivity.this, ModuleSettingsActivity.class)));
					}
					if( result != null && result.size() == 1 )
					{
						GlobalSettings.setSub(result.get(0));
						selectEmenuTableActive();
					}
				}

				@Override
				public void ErrorAction(String message)
				{
					Toast.makeText(SaleGeneralSettingsActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Same flow as selectEmenuTableActive, but the picker is opened in order-monitor mode.
	 */
	private void selectOrderMonitorTables()
	{
		if(GlobalSettings.ysApp.getSubId() > 0)
		{
			Intent intent = new Intent(this, sell_activity_src.class);
			Bundle b = new Bundle();
			b.putInt("settingsModule", ACTIVE_ORDER_MONITOR_TABLES);
			intent.putExtras(b);
			startActivity(intent);
		}
		else
		{
			new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>()
			{
				@Override
				public void PreAction() {}

				@Override
				public void PostAction(ArrayList<SubsData> result)
				{
					if ( null == result || result.size() > 1)
					{
						showMessage(getString(R.string.cap_error), getString(R.string.err_store_na), dialog -> startActivity(new Intent(SaleGeneralSettingsActivity.this, ModuleSettingsActivity.class)));
					}
					if( result != null && result.size() == 1 )
					{
						GlobalSettings.setSub(result.get(0));
						selectOrderMonitorTables();
					}
				}

				@Override
				public void ErrorAction(String message)
				{
					Toast.makeText(SaleGeneralSettingsActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Routes each registered click by comparing its view id with the bound views.
	 */
	@Override
	public void onClick(View v) {
		// Back reuses the save path, so leaving the screen also saves. If saving throws, the error
		// dialog is shown and the activity stays open.
		if( btnBack.getId() == v.getId() )
		{
			try
			{
				btnSave.callOnClick();
			}
			catch (Exception e)
			{
				CustomDialogs.showErrorMessage(SaleGeneralSettingsActivity.this, e.getMessage());
			}
		}
		else if( btnSave.getId() == v.getId() )
		{
			try
			{
				// Widgets are copied into memory first, then SaveSettings persists them, and
				// finish runs only if both succeed.
				validateSettings();
				saveRestaurantGeneralSettings();
				GlobalSettings.SaveSettings(SaleGeneralSettingsActivity.this);
				finish();
			}
			catch (Exception e)
			{
				CustomDialogs.showErrorMessage(SaleGeneralSettingsActivity.this, e.getMessage());
			}
		}
		else if( v.getId() == chbGoodsShowName.getId() || v.getId() == chbGoodsShowImage.getId() )
		{
			validateSelectedSettings();
		}
		else if(groupsSelectVisibility.getId() == v.getId())
			selectGroupsVisibility();
		else if(tablesEmenuActive.getId() == v.getId())
			selectEmenuTableActive();
		else if(tablesOrderMonitor.getId() == v.getId())
			selectOrderMonitorTables();
		else if(btnActivePayTypes.getId() == v.getId()) {
			// Opens the pay-type multi-choice dialog with the stored active list pre-checked. If
			// reading that list throws, a second attempt is made from the resource ids; if that
			// also throws, the error is shown as a toast and the dialog opens with whatever
			// activeDocForPrice holds, starting from an empty array. A positive click rebuilds the
			// pay-type spinner through initSpinnerData(1).
			String[] doctype_names;
			int[] doctype_ids;
			Resources ss = getResources();
			final int type_of_spinner;
			JSONArray activeDocForPrice = new JSONArray();

			type_of_spinner = 1;
			doctype_ids = ss.getIntArray(R.array.sell_pay_types_ids);
			try {
				activeDocForPrice =  GlobalSettings.RestaurantGeneralSettings.getActivePayTypes();
			} catch (Exception e) {
				try {
					activeDocForPrice = new JSONArray(ss.getIntArray(R.array.sell_pay_types_ids).toString());
				} catch (Exception e1) {
					Toast.makeText(this, e1.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			doctype_names = ss.getStringArray(R.array.sell_pay_types_text);
			new MultiChoiceRestaurantDialog().createMultiChoiceDialog(SaleGeneralSettingsActivity.this, "Активни типове плащания", doctype_ids, doctype_names, activeDocForPrice, type_of_spinner, new DialogEventListener()
			{
				@Override
				public void onPositiveClick(Object data) { initSpinnerData(type_of_spinner); }

				@Override
				public void onNegativeClick()
				{

				}
			});
		}
		else if(btnActiveDocTypes.getId() == v.getId())
		{
			// Same flow for document types, using the document resource arrays and type 2.
			String[] doctype_names;
			int[] doctype_ids;
			Resources ss = getResources();
			final int type_of_spinner;
			JSONArray activeDocForPrice = new JSONArray();

			type_of_spinner = 2;
			doctype_ids = ss.getIntArray(R.array.sell_doc_ids);
			try {
				activeDocForPrice =  GlobalSettings.RestaurantGeneralSettings.getActiveDocTypes();
			} catch (Exception e) {
				try {
					activeDocForPrice = new JSONArray(ss.getIntArray(R.array.sell_doc_ids).toString());
				} catch (Exception e1) {
					Toast.makeText(this, e1.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			doctype_names = ss.getStringArray(R.array.sell_doc_text);
			new MultiChoiceRestaurantDialog().createMultiChoiceDialog(SaleGeneralSettingsActivity.this, "Активни типове документи", doctype_ids, doctype_names, activeDocForPrice, type_of_spinner, new DialogEventListener()
			{
				@Override
				public void onPositiveClick(Object data) { initSpinnerData(type_of_spinner); }

				@Override
				public void onNegativeClick()
				{

				}
			});
		} else if (btnActiveUserFilterOrderMonitor.getId() == v.getId()){
			// Fetches users on the thread pool, parses the result as a JSON array of objects with
			// "id" and "name", and opens a multi-choice dialog of the users with a non-zero id.
			// Users are pre-checked from the stored user filter, or from an empty array if reading
			// it fails.
			new getAllUsersWithTablePermisionsThread(new IManagePosAction() {
				@Override
				public void OnSuccess() {

				}

				@Override
				public void OnError(String message) {

				}
			}, this, new IPrePosActions<String>() {
				@Override
				public void PreAction() {

				}

				@Override
				public void PostAction(String data) {
					try {
						users = new JSONArray(data);
						JSONArray activeUsersForPrice = new JSONArray();
						try {
							activeUsersForPrice =
									GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
						} catch (Exception e) {
							try {
								activeUsersForPrice = new JSONArray("[]");
							} catch (Exception e1) { }
						}
						int type_of_spinner = 3;
						// The arrays are one shorter than the list, leaving out one entry with id
						// 0, and entry i goes to slot i - 1, so that entry is expected first.
						// Example: ids [0, 4, 9] give [4, 9]. An empty list, an id-0 entry
						// elsewhere or bad JSON throws, and the outer catch ignores it, so no
						// dialog opens.
						int[] users_ids = new int[users.length() - 1];
						String[] users_names = new String[users.length() - 1];
						for (int i = 0; i < users.length(); ++i) {
							int id = users.getJSONObject(i).getInt("id");
							if(id != 0) {
								users_ids[i - 1] = id;
								users_names[i - 1] = users.getJSONObject(i).getString("name");
							}
						}
						new MultiChoiceRestaurantDialog().
								createMultiChoiceDialog(
										SaleGeneralSettingsActivity.this,
										"Активни оператори за работа в бригада",
										users_ids,
										users_names,
										activeUsersForPrice,
										type_of_spinner,
										new DialogEventListener() {
											@Override
											public void onPositiveClick(Object data) {
												// initSpinnerData has no branch for 3, so the
												// spinners are left as they are.
												initSpinnerData(type_of_spinner);
											}

											@Override
											public void onNegativeClick() {

											}
										});
					} catch (Exception ignored) { }
				}

				@Override
				public void ErrorAction(String message) {

				}
			}, true).
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new ArrayList[0]);
		}
	}

	/**
	 * method for show dialog, which you call from any of spinner clicked
	 */
	public void createMultiChoiceDialog(final Context contextFinal, String title, final int[] ids, final String[] names, JSONArray activeIds,
										final int type_of_spinner
	) {
		// Builds an AlertDialog of checkboxes over names, with ids as the parallel array of
		// values. newSelectedIds starts with the ids from activeIds that also appear in ids, in
		// ids order, and changes as boxes are ticked. OK writes it to the setting chosen by
		// type_of_spinner (2 documents, 1 pay types, 3 user filter) and saves at once.
		final JSONArray newSelectedIds = new JSONArray();
		boolean[] checkedBool = new boolean[ids.length];

		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < activeIds.length(); j++)
			{
				try {
					// The int cast needs an Integer element. Anything else, such as a Long or a
					// string, throws and is shown as a toast, leaving that item unchecked. A value
					// repeated in activeIds is added to newSelectedIds once per repetition.
					int temp_probably_active = (int)activeIds.get(j);
					if (temp_probably_active == ids[i])
					{
						checkedBool[i] = true;
						int value = (int)activeIds.get(j);
						newSelectedIds.put(value);
					}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(contextFinal);
		builder.setTitle(title);


		builder.setMultiChoiceItems(names, checkedBool, new DialogInterface.OnMultiChoiceClickListener() {

			// indexSelected contains the index of item (of which checkbox checked)
			@Override
			public void onClick(DialogInterface dialog, int indexSelected,
								boolean isChecked) {
				// Ticking a box appends its id; unticking removes the first equal entry.
				// JSONArray.remove exists only from API 19, hence the SDK check; on older releases
				// the id stays in the list.
				if (isChecked) {
					newSelectedIds.put(ids[indexSelected]);
				} else {
					for (int i = 0; i < newSelectedIds.length(); ++i) {
						try {
							if ((int) newSelectedIds.get(i) == ids[indexSelected]) {
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
									newSelectedIds.remove(i);

								break;
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		});
		// Extra checkbox shown under the list for every type. Its state is loaded from, and on OK
		// written to, the ask flag of the order-monitor user filter.
		LinearLayout layout = new LinearLayout(this);
		CheckBox customCheckBox = new CheckBox(this);
		customCheckBox.setText("Custom Checkbox");
		layout.addView(customCheckBox);
		customCheckBox.setChecked(GlobalSettings.RestaurantGeneralSettings.getAskActiveUsersFilterOrderMonitor());

		builder.setView(layout);

		// OK persists with GlobalSettings.SaveSettings right away, so the chosen list is stored
		// before the screen's own save runs.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(type_of_spinner == 2)
				{
					GlobalSettings.RestaurantGeneralSettings.setActiveDocTypes(newSelectedIds);
					initSpinnerData(type_of_spinner);
				}
				else if(type_of_spinner == 1)
				{
					GlobalSettings.RestaurantGeneralSettings.setActivePayTypes(newSelectedIds);
					initSpinnerData(type_of_spinner);
				}
				else if(type_of_spinner == 3) {
					GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(
							newSelectedIds
					);
				}
				GlobalSettings.RestaurantGeneralSettings.
						setAskForActiveUsersFilterOrderMonitor(customCheckBox.isChecked());
				GlobalSettings.SaveSettings(contextFinal);
			}
		});

		// Cancel discards newSelectedIds and writes nothing.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void validateSettings() throws Exception
	{
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloaded before super.onResume so the table labels reflect changes made while another
		// screen, such as the table picker, was on top.
		loadActiveTablesSetting();
		super.onResume();
	}
}
