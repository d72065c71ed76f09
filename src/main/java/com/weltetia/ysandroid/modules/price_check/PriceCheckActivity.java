/*
 * Hosts the price-check screen: it loads stored settings, restores the price-type spinner, places
 * a PriceCheckFragment into the menu frame and fills the left side menu. The fragment asks for the
 * menu through the Messenger callback, while barcode events reaching this activity are forwarded
 * to the fragment's static instance. Spinner changes are written back through PriceCheckSettings,
 * which the fragment reads each time it builds a stock lookup.
 */
package com.weltetia.ysandroid.modules.price_check;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.AdapterWithDescription;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;
import com.weltetia.ysandroid.interfaces.Messenger;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class PriceCheckActivity extends AppCompatActivity implements ListView.OnItemClickListener, Messenger, AdapterView.OnItemSelectedListener {
    private ListView menuDrawer = null;
    private DrawerLayout drawerLayout = null;
    private Spinner spinnerPrice;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.module_price_check_activity);

        // Must run before the spinner is restored below, because init loads the saved index and
        // binds the preferences that setPriceSpinnerIndex writes to.
        PriceCheckSettings.getInstance().init(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuDrawer = (ListView) findViewById(R.id.menu_drawer);
        menuDrawer.setOnItemClickListener(this);

        spinnerPrice = (Spinner) findViewById(R.id.spinnerPrice);
        spinnerPrice.setOnItemSelectedListener(this);
        // Restores the last chosen price type; the listener is attached first, so any selection
        // callback that follows stores the same index again.
        spinnerPrice.setSelection(PriceCheckSettings.getInstance().getPriceSpinnerIndex());

        PriceCheckFragment fragment = new PriceCheckFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.menu_frame, fragment)
                .commit();

        setupSideMenu();
    }

    /**
     * Builds one row per entry of the side-menu text array, pairing it with the description at the
     * same index and the same icon, so the description array needs at least as many entries as the
     * text array.
     */
    private void setupSideMenu() {
        ArrayList<RowWithDescription> menuItems = new ArrayList<>();

        String menuText[] = getResources().getStringArray(R.array.price_check_side_menu);
        String menuDescription[] = getResources().getStringArray(R.array.price_check_side_menu_description);

        for (int i = 0; i < menuText.length; i++) {
            menuItems.add(new RowWithDescription(  menuText[i],  menuDescription[i], R.drawable.ic_widgets_black_18dp));
        }

        AdapterWithDescription menuAdapter = new AdapterWithDescription(this, menuItems);
        menuDrawer.setAdapter(menuAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the side menu are handled: position 0 closes the activity, and any
        // other position just closes the drawer.
        if (menuDrawer.getId() == parent.getId()) {
            switch (position) {
                case 0:
                    finish();
                    break;
            }

            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Reports the exception both to the log and to the user as a long toast, using its message.
     */
    private void logError(Exception e) {
        Log.e("Error", e.getMessage(), e);
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the fragment's menu button with SHOW_SIDE_MENU; other ids are ignored, and a
     * failure opening the drawer is logged and shown rather than thrown.
     */
    @Override
    public void OnMessageReceived(int messageId, Object messageObject) {
        if (messageId == PriceCheckFragment.SHOW_SIDE_MENU) {
            try {
                drawerLayout.openDrawer(Gravity.LEFT);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * Receives barcode events while the fragment has this activity subscribed with EventManager,
     * and hands them to the fragment currently set as instance.
     */
    @Subscribe
    public void onBarcodeEvent(EventManager.BarcodeEvent event) {
        PriceCheckFragment.getInstance().onBarcodeEvent(event);
    }

    /**
     * Saves the spinner position as the price index; the fragment adds 1 to it, so position 0 is
     * sent to the lookup as "1".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == spinnerPrice.getId()){
            PriceCheckSettings.getInstance().setPriceSpinnerIndex(spinnerPrice.getSelectedItemPosition());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
