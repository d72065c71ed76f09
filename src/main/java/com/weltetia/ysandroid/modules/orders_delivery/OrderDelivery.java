/*
 * Hosts a screen made of a left drawer menu, two switches and an order_delivery_src fragment, and
 * routes traffic between them. Drawer picks, switch changes and bus events reach the fragment
 * through sendMessageToFragment and the Messenger interface. OnMessageReceived takes requests
 * back, by id, to show an item popup, open the drawer or apply a protocol choice. protocol_number
 * is changed only through setProtocolNumber and decides which drawer rows are active. The
 * terminal-mode switch is read from SharedPreferences in onCreate and written back in onStop,
 * while the delivery-only-with-protocol switch is kept in GlobalSettings.ysApp.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.AdapterWithDescription;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.menus.BasicItemPopupMenu;
import com.weltetia.ysandroid.orders_delivery.order_delivery_src;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderDelivery extends FragmentActivity implements AdapterView.OnItemClickListener, Messenger, CompoundButton.OnCheckedChangeListener
{
	// PUBLIC CONSTANTS, ACCESSIBLE FROM ASYNC OPERATIONS, ETC.
	public final static int BARCODE_MESSAGE			= 100;
	/**
	 * With BARCODE_MESSAGE, these ids travel through Messenger.OnMessageReceived in both
	 * directions, and one id can mean different things: BARCODE_MESSAGE sent to the fragment
	 * carries a BarcodeEvent, but one received by OnMessageReceived carries a protocol_stock_data.
	 */
	public final static int PROTOCOL_MESSAGE		= 101;
	public final static int CLIENT_MESSAGE			= 102;
    public final static int EDIT_SELECTED_ITEM      = 103;
    public final static int DELETE_SELECTED_ITEM    = 104;
    public final static int CLIENT_SELECT           = 105;
    public final static int PROTOCOL_SELECT         = 106;
    public final static int PROTOCOL_CANCEL         = 107;
    public final static int PROTOCOL_VIEW           = 108;
    public final static int TERMINAL_MODE_UPDATED   = 109;

	// SIDE MENU ITEM INDEXES.
	private enum MENU_ITEM
	{
		NONE, CLIENT_SELECT, PROTOCOL_SELECT, PROTOCOL_CANCEL, PROTOCOL_VIEW, EXIT;

		/**
		 * Position 0 gives CLIENT_SELECT and 4 gives EXIT, so the rows of the
		 * orders_delivery_side_menu array must come in this order; other positions, such as 5,
		 * give NONE, which onItemClick skips before closing the drawer.
		 */
		static MENU_ITEM getAsMenuItem(int inValue)
		{
			switch(inValue)
			{
				case 0	: return CLIENT_SELECT;
				case 1	: return PROTOCOL_SELECT;
				case 2	: return PROTOCOL_CANCEL;
				case 3	: return PROTOCOL_VIEW;
				case 4	: return EXIT;
				default	: return NONE;
			}
		}

	}

	private final boolean isAllowedSettings = true;
	private ListView menuDrawer = null;
    private AdapterWithDescription menuAdapter = null;
	private boolean isActivityActive = true;
    private Switch terminalMode;
    private Switch deliveryOnlyWithProtocol;
    /**
     * 0 means no protocol is selected.
     */
    private long protocol_number = 0;
	/**
	 * Messenger used to communicate with the fragment.
	 */
	private Messenger messenger = null;
	/**
	 * Side menu.
	 */
	private DrawerLayout drawerLayout = null;

	@Override
	public void onCheckedChanged(CompoundButton view, boolean status)
	{
        // Both switches share this listener and are told apart by id; it also fires when
        // loadSettingsFromIni calls setChecked with a changed value.
        if (terminalMode.getId() == view.getId())
            sendMessageToFragment(TERMINAL_MODE_UPDATED, terminalMode.isChecked());

        if (deliveryOnlyWithProtocol.getId() == view.getId())
            GlobalSettings.ysApp.setDeliveryOnlyWithProtocol(deliveryOnlyWithProtocol.isChecked());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_delivery_menu_view);

		drawerLayout 	= findViewById(R.id.drawer_layout);
		menuDrawer 		= findViewById(R.id.order_delivery_menu_drawer);
		menuDrawer.setOnItemClickListener(this);

        terminalMode    = (Switch)findViewById(R.id.order_delivery_terminal_mode);
        terminalMode.setOnCheckedChangeListener(this);

        deliveryOnlyWithProtocol = findViewById(R.id.delivery_only_with_protocol);
        deliveryOnlyWithProtocol.setOnCheckedChangeListener(this);

        TextView tvName = findViewById(R.id.order_delivery_module_name);
        tvName.setText(R.string.AcceptStocks);

        // Runs after the listeners are attached, so a changed terminal mode reaches
        // onCheckedChanged while messenger is still null, and nothing is sent.
        loadSettingsFromIni();

        // Set after loading, so the extra holds the stored mode rather than the layout default.
        getIntent().putExtra("TerminalMode", terminalMode.isChecked());

		// LOAD THE APPROPRIATE FRAGMENT.
        order_delivery_src fragment = new order_delivery_src();

		getFragmentManager().beginTransaction().replace(R.id.order_delivery_menu_frame, fragment).commit();
		// SETUP MESSENGER TO COMMUNICATE WITH FRAGMENTS.
        try
        {
            messenger = (Messenger) fragment;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getLocalClassName() + " must implement Messenger interface");
        }

        // protocol_number is still 0 here, so the PROTOCOL_VIEW row starts inactive.
        setupSideMenu();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isActivityActive = true;
		EventManager.Subscribe(this);
	}

	@Override
	protected void onStop()
	{
        saveSettingsToIni();

		super.onStop();

		// The bus subscription lasts until onDestroy, so this flag makes onBarcodeEvent drop scans
		// while stopped; client and protocol events still pass.
		isActivityActive = false;
	}

	@Override
	protected void onDestroy()
	{
		EventManager.Unsubscribe(this);
		super.onDestroy();
	}

	/**
	 * Prepare side menu.
	 */
	public void setupSideMenu()
	{
		ArrayList<RowWithDescription> rows = new ArrayList<>();
		String[] menuItems 			= getResources().getStringArray(R.array.orders_delivery_side_menu);
		String[] menuItemsDescription 		= getResources().getStringArray(R.array.orders_delivery_side_menu_description);

		// The description array must have at least as many entries as the titles, or indexing
		// throws ArrayIndexOutOfBoundsException.
		for (int idx = 0; idx < menuItems.length; idx++)
		{
			rows.add(new RowWithDescription(menuItems[idx], menuItemsDescription[idx], R.drawable.ic_widgets_black_18dp));
		}

		menuAdapter = new AdapterWithDescription(this, rows);
		menuDrawer.setAdapter(menuAdapter);

        updateMenuItemsState();
	}

    private void updateMenuItemsState()
    {
        boolean state = protocol_number > 0;

        // Row 2 (PROTOCOL_CANCEL) is always made active, while row 3 (PROTOCOL_VIEW) is active
        // only with a selected protocol, e.g. 0 gives false and 42 gives true.
        RowWithDescription row = menuAdapter.getItem(2);
        if (row != null) row.setActive(true);

        row = menuAdapter.getItem(3);
        if (row != null) row.setActive(state);

        menuAdapter.notifyDataSetChanged();
    }

	/**
	 * Handle selected side menu item.
	 * @param parent AdapterView&lt;?&gt;
	 * @param selectedView View
	 * @param position int
	 * @param id long
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id)
	{
		if (menuDrawer.getId() != parent.getId())
		{
			return;
		}

		MENU_ITEM item = MENU_ITEM.getAsMenuItem(position);

		switch(item)
		{
            case CLIENT_SELECT:
                sendMessageToFragment(CLIENT_SELECT, null);
                break;

            case PROTOCOL_SELECT:
                sendMessageToFragment(PROTOCOL_SELECT, null);
                break;

            case PROTOCOL_CANCEL:
                // A disabled row returns early, so nothing is sent and the drawer stays open.
                if (!selectedView.isEnabled()) return;
                // Cleared before the fragment hears of the cancel, so the PROTOCOL_VIEW row is
                // already inactive by then.
                setProtocolNumber(0);
                sendMessageToFragment(PROTOCOL_CANCEL, null);
                break;

            case PROTOCOL_VIEW:
                if (!selectedView.isEnabled()) return;
                sendMessageToFragment(PROTOCOL_VIEW, null);
                break;

            case EXIT:
                finish();
                break;

		}

		drawerLayout.closeDrawer(Gravity.LEFT);
	}

    private void sendMessageToFragment(int messageId, Object data)
    {
        // Messages sent before onCreate binds the fragment are dropped without notice.
        if (messenger == null) return;

        messenger.OnMessageReceived(messageId, data);
    }

    public void setProtocolNumber(long protocol_number)
    {
        this.protocol_number = protocol_number;
        updateMenuItemsState();
    }

    private void showPopupMenu(final protocol_stock_data item)
    {
        BasicItemPopupMenu popupMenu = new BasicItemPopupMenu();
        popupMenu.createDialog(getSupportFragmentManager(), "simple_popup", action ->
        {
            switch (action)
            {
                case EDIT:
                    // Edit is forwarded only for items with stock, e.g. quantity 3 sends
                    // EDIT_SELECTED_ITEM but 0 sends nothing; DELETE has no such check.
                    if (item.getQuantity() > 0)
                        sendMessageToFragment(EDIT_SELECTED_ITEM, item);

                    break;

                case DELETE:
                    sendMessageToFragment(DELETE_SELECTED_ITEM, item);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Invoked on a barcode event.
     * @param event BarcodeEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(EventManager.BarcodeEvent event)
    {
        if (!isActivityActive) return;

        sendMessageToFragment(BARCODE_MESSAGE, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientEvent(EventManager.ClientEvent event)
    {
        sendMessageToFragment(CLIENT_MESSAGE, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProtocolSelectionEvent(EventManager.ProtocolSelectionEvent event)
    {
        // Stored first so the drawer rows already match when the fragment handles
        // PROTOCOL_MESSAGE.
        setProtocolNumber(event.getNumber());
        sendMessageToFragment(PROTOCOL_MESSAGE, event);
    }

    /**
     * Handles incoming messages by id: BARCODE_MESSAGE carries a protocol_stock_data for the
     * popup, PROTOCOL_MESSAGE opens the drawer, and CLIENT_MESSAGE carries a
     * ProtocolSelectionEvent that is treated like a bus event, so it goes on to the fragment as
     * PROTOCOL_MESSAGE.
     */
    @Override
    public void OnMessageReceived(int what, Object data)
    {
        try
        {
            if (what == BARCODE_MESSAGE)
            {
                showPopupMenu((protocol_stock_data) data);
            }
            else if (what == PROTOCOL_MESSAGE)
            {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            else if (what == CLIENT_MESSAGE)
            {
                onProtocolSelectionEvent((EventManager.ProtocolSelectionEvent)data);
            }
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    /**
     * Log exception error.
     * @param e Exception
     */
    private void logError(Exception e)
    {
        Log.e("Error", e.getMessage(), e);
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    // **************** Load settings from ini file **************

    private void loadSettingsFromIni()
    {
        // Mode 0 is Context.MODE_PRIVATE; saveSettingsToIni uses the same file.
        SharedPreferences pref = getSharedPreferences(getString(R.string.order_protocols_custom_data), 0);

        try
        {
            // Terminal mode defaults to on until a value has been saved.
            terminalMode.setChecked(pref.getBoolean("TERMINAL_MODE", true));

            deliveryOnlyWithProtocol.setChecked(GlobalSettings.ysApp.getDeliveryOnlyWithProtocol());
        }
        catch (Exception e)
        {
            Log.d("ERROR", "Order protocols - load settings: " + e.getMessage());
        }
    }

    // **************** Save settings to ini file ****************

    private void saveSettingsToIni()
    {
        SharedPreferences pref = getSharedPreferences(getString(R.string.order_protocols_custom_data), 0);
        SharedPreferences.Editor editor = pref.edit();

        try
        {
            editor.putBoolean("TERMINAL_MODE", terminalMode.isChecked());
            editor.apply();

            // onCheckedChanged already stores each change; here the value is written once more on
            // stop.
            GlobalSettings.ysApp.setDeliveryOnlyWithProtocol(deliveryOnlyWithProtocol.isChecked());
        }
        catch (Exception e)
        {
            Log.d("ERROR", "Data collector - save settings: " + e.getMessage());
        }
    }

}
// ~ Class OrderDelivery.
