/*
 * Builds a stock transfer between two stores on one screen. It loads the stores into the from/to
 * spinners, turns scanned or searched barcodes into list entries, and shows the current entries.
 * Each change to the list (add, edit, delete, close, cancel) runs on a background thread, and each
 * success handler that reacts ends in refreshStockList, which reloads the whole list instead of
 * patching it locally. The details, stock-search and finalize screens are started for a result,
 * and onActivityResult routes their answers by request code. Store ids are always read by indexing
 * stores with a spinner position, so the two must stay aligned.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockListEntry;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.menus.CustomizablePopupMenu;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoAddThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoCancelThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoCloseThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoDeleteThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoEditThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoGetDataThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoThread;
import com.weltetia.ysandroid.validatorInputQuantity;

import java.util.ArrayList;
import java.util.Collections;

public class TransferStockFragment extends Fragment implements
    View.OnClickListener,
    View.OnKeyListener,
    AdapterView.OnItemLongClickListener,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener {

  /* request codes for start new activities */
  private static final int REQUEST_CODE_ACTIVITY_DETAILS      = 200;
  /**
   * The three request codes are distinct, so onActivityResult can tell which started screen is
   * answering.
   */
  private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
  private final static int REQUEST_CODE_ACTIVITY_FINALIZE     = 400;


  /**
   * Root view inflated in onCreateView; prepareView looks up every control through it, so it must
   * be set first.
   */
  private View transferStockFragmentView;

  /**
   * Set in onCreateView to the most recently created fragment, so other classes can reach it
   * through getInstance, for example to call cancelProtocol.
   */
  private static TransferStockFragment instance;
  public static TransferStockFragment getInstance(){
    return instance;
  }


  /* --------------------------------------------------------------------------------------------- */
  /* ---------- Controls */
  private Activity     context;
  private ListView     stockList;
  private ArrayAdapter stockListAdapter;
  private YsEditText txtBarcode;
  private Button         btnStockSearch;
  private ImageView      btnMenu;
  private LinearLayout   btnFinalize;
  private ProgressBar    progress;
  private Spinner spinnerFromStore,
                          spinnerToStore;


  /* --------------------------------------------------------------------------------------------- */
  /* ---------- Working Data */
  public ArrayList<TransferStockListEntry> stockListEntries = new ArrayList<>();
  /**
   * Filled by the stores thread in the same order as the spinner items, so a spinner position is
   * also an index into this list.
   */
  private ArrayList<SubsData> stores = new ArrayList<>();


  /* --------------------------------------------------------------------------------------------- */
  /* ---------- Communication */
  private Messenger mainActivityMessenger    = null;
  /**
   * Message code passed to the host activity's OnMessageReceived when the menu button is tapped.
   */
  public static final int SHOW_SIDE_MENU                       = 101;



  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    transferStockFragmentView = inflater.inflate(R.layout.module_transfer_stock_fragment,container,false);
    // prepareView runs before the view is returned, so all controls, the adapter and the first
    // list load are in place when the fragment is shown.
    prepareView();

    instance = this;

    return transferStockFragmentView;
  }



  @Override
  public void onAttach(Activity c) {
    super.onAttach(c);

    this.context = c;

    try {
      // The host must implement Messenger; the cast fails early here rather than later when the
      // menu button is tapped.
      mainActivityMessenger = (Messenger) c;
    } catch (ClassCastException e) {
      throw new ClassCastException(c + " must implement mainActivityMessenger interface");
    }
  }



  /* --------------------------------------------------------------------------------------------- */
  private void prepareView(){
    /* access the fragment controls */
    stockList         = transferStockFragmentView.findViewById(R.id.stock_list);
    progress          = transferStockFragmentView.findViewById(R.id.progress);

    btnMenu = transferStockFragmentView.findViewById(R.id.transfer_stock_menu);
    btnMenu.setOnClickListener(this);

    btnFinalize = transferStockFragmentView.findViewById(R.id.transfer_stock_ok_layout);
    btnFinalize.setOnClickListener(this);

    spinnerFromStore = transferStockFragmentView.findViewById(R.id.spinner_from_store);
    spinnerFromStore.setOnItemSelectedListener(this);

    spinnerToStore = transferStockFragmentView.findViewById(R.id.spinner_to_store);
    spinnerToStore.setOnItemSelectedListener(this);

    btnStockSearch = transferStockFragmentView.findViewById(R.id.btnStockSearch);
    btnStockSearch.setOnClickListener(this);

    txtBarcode = transferStockFragmentView.findViewById(R.id.txtBarcode);
    txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
    txtBarcode.setOnKeyListener(this);
    txtBarcode.setOnClickListener(this);

    // '#' typed into the barcode field is replaced with '*'
    txtBarcode.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only reacts when the character at the change position is '#'. The setText below fires
        // this watcher again, but by then no '#' is left, so the loop stops after one pass.
        if(s.length() > 0 && start < s.length() && s.charAt(start) == "#".charAt(0)){
          String myText = s.toString().replaceAll("[#]","*");
          txtBarcode.setText(myText);
          // setText moves the cursor to the start; posting the selection puts it back at the end
          // once the text has been applied.
          txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }

    });


    // The adapter is built over stockListEntries itself, so refreshStockList must change that list
    // in place for notifyDataSetChanged to show the new rows.
    stockListAdapter = new ArrayAdapter(context, R.layout.listview_item_1_row_2_cols, R.id.text1, stockListEntries){
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TransferStockListEntry transferStockListEntry = stockListEntries.get(position);

        View view = super.getView(position, convertView, parent);
        TextView textViewStockName = view.findViewById(R.id.text1);
        TextView textViewQuantity = view.findViewById(R.id.text2);
        String stockName = transferStockListEntry.getStockName();


        // Appends the batch in brackets when one is set. For example, stock "Milk" with batch
        // "B12" shows "Milk (B12)", and with an empty batch name shows "Milk".
        textViewStockName.setText((transferStockListEntry.getBatchName().length() > 0) ? stockName + " ("+transferStockListEntry.getBatchName()+")" : stockName);
        textViewQuantity.setText(GlobalSettings.getDecimalFormat().format(transferStockListEntry.getQuantityToTransfer()));
        return view;
      }
    };


    stockList.setAdapter(stockListAdapter);
    stockList.setOnItemClickListener(this);
    stockList.setOnItemLongClickListener(this);

    SubsThread storesThread = new SubsThread(getActivity(), new IPrePosActions<ArrayList<SubsData>>() {

      @Override
      public void PostAction(ArrayList<SubsData> result) {
        // Kept so spinner positions can be mapped back to store ids later.
        TransferStockFragment.this.stores = result;
        ArrayList<String> strstores = new ArrayList<>();

        // Both selections default to the first store when no last-used id is saved (-1) or the
        // saved id is not in the result.
        int selectedFromStoreIndex = 0;
        int selectedToStoreIndex = 0;
        int i = 0;
        for(SubsData store : result) {
          strstores.add(store.getName());
          if(TransferStockSettings.getInstance().getLastSelectedFromStoreId() > -1 && TransferStockSettings.getInstance().getLastSelectedFromStoreId() == store.getId())
            selectedFromStoreIndex = i;

          if(TransferStockSettings.getInstance().getLastSelectedToStoreId() > -1 && TransferStockSettings.getInstance().getLastSelectedToStoreId() == store.getId())
            selectedToStoreIndex = i;

          i++;
        }

        // Both spinners get the same names in the same order as stores.
        spinnerFromStore.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, strstores));
        spinnerToStore.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, strstores));

        spinnerFromStore.setSelection(selectedFromStoreIndex);
        spinnerToStore.setSelection(selectedToStoreIndex);
      }

      @Override
      public void PreAction() {}

      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }

    });

    // The stores load and the list refresh below run in parallel on the thread pool; neither waits
    // for the other.
    storesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    refreshStockList();

  } // end prepareView()



  @Override
  public void onClick(View v) {
    if(btnMenu.getId() == v.getId()){
      mainActivityMessenger.OnMessageReceived(SHOW_SIDE_MENU, null);

    }else if(v.getId() == txtBarcode.getId()){
      // Tapping the barcode field moves the cursor to the end of the text.
      txtBarcode.setSelection(txtBarcode.getText().length());
    } else if(v.getId() == btnStockSearch.getId()){
      Intent intent = new Intent(context, StockSearchActivity.class);
      // The search screen is limited to the source store; this indexing needs the stores to have
      // loaded and a spinner item to be selected.
      intent.putExtra("storeId", stores.get(spinnerFromStore.getSelectedItemPosition()).getId());
      startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
    } else if(v.getId() == btnFinalize.getId()) {
      // Finalizing is refused when the list is empty or when both spinners point at the same store
      // id; only otherwise is the finalize screen opened.
      if(stockListEntries.size() == 0){
        showMessage(getString(R.string.stock_list_empty));

      }else if(stores.get(spinnerFromStore.getSelectedItemPosition()).getId() == stores.get(spinnerToStore.getSelectedItemPosition()).getId()) {
        showMessage(getString(R.string.to_from_store_equal));

      }else {
        Intent intent = new Intent(context, TransferStockFinalizeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY_FINALIZE);
      }
    }
  } // end onClick()



  //    ----------    ListView stockList item Click    ----------
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
    if(parent != null && parent.getId() == stockList.getId())  {
      TransferStockListEntry selectedStockEntry = stockListEntries.get(position);
      // Passing the entry and its position tells the details screen that this is an edit, not a
      // new entry.
      openStockDetailsActivity(selectedStockEntry.getStockId(), selectedStockEntry, position);
    }
  } // end onItemClick()


  //    ----------   ListView stockList LongClick   ----------
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
    if(parent != null && parent.getId() == stockList.getId()){
      CustomizablePopupMenu customizablePopupMenu = new CustomizablePopupMenu();

      // Menu item 0 deletes the pressed entry after a confirm dialog, and item 1 opens it in the
      // details screen just like a normal tap.
      customizablePopupMenu.createDialog(((TransferStockActivity)context).getSupportFragmentManager(), "simple_popup", R.array.menu_items_transfer_stock_long_tap_list, (Integer selectedItem) -> {
        int menuItemSelectId = ((Integer) selectedItem).intValue();

        switch(menuItemSelectId){

          case 0:
            CustomDialogs.showQuestionDialog(context, getString(R.string.stock_delete), getString(R.string.question_delete_stock),
                getString(R.string.action_delete), getString(R.string.action_cancel),
                new DialogEventListener() {
                  @Override
                  public void onPositiveClick(Object object) {
                    // Deletes by the entry's id, not by its list position, read when the user
                    // confirms.
                    deleteStockFromList(stockListEntries.get(position).getId());
                  }

                  @Override
                  public void onNegativeClick() {}

                });
            break;

          case 1:
            TransferStockListEntry selectedStockEntry = stockListEntries.get(position);
            openStockDetailsActivity(selectedStockEntry.getStockId(), selectedStockEntry, position);
            break;
        }

      });


    }
    // Always consumes the long press, so the plain item click does not also fire.
    return true;
  }


  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // If the event is a key-up event on the "enter" button

    if(txtBarcode.getId() == v.getId() && event.getAction() == KeyEvent.ACTION_UP &&  keyCode == KeyEvent.KEYCODE_ENTER){
      onBarCodePopulated();
      return true;
    }
    return false;
  } // end onKey()



  /**
   * Looks up fresh stock data by stock id (empty barcode) for the chosen store pair, then hands it
   * to the overload below that starts the details screen.
   */
  private void openStockDetailsActivity(int stockId, TransferStockListEntry transferStockListEntry, int editingStockListIndex){

    Integer fromstoreId = stores.get(spinnerFromStore.getSelectedItemPosition()).getId();
    Integer tostoreId = stores.get(spinnerToStore.getSelectedItemPosition()).getId();

    TransferStockInfoThread stockDetailsThread = new TransferStockInfoThread("", stockId, fromstoreId, tostoreId, -1, new IPrePosActions<TransferStockInfo>() {
      @Override
      public void PreAction() {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void PostAction(TransferStockInfo transferStockInfo) {
        progress.setVisibility(View.GONE);

        if(transferStockInfo == null){
          // A null result means the lookup found no stock for this id and store pair.
          showMessage(getResources().getString(R.string.err_stock_not_found));
        }else{
          openStockDetailsActivity(transferStockInfo, transferStockListEntry, editingStockListIndex);
        }
      }

      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }

    });

    stockDetailsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  } // end openStockDetailsActivity()

  /**
   * Clears the barcode field so the next scan starts empty. A null entry with index -1 starts the
   * details screen in add mode; a real entry and index start it in edit mode.
   */
  private void openStockDetailsActivity(TransferStockInfo transferStockInfo, TransferStockListEntry transferStockListEntry, int editingStockListIndex) {
    txtBarcode.setText("");

    Intent intent = new Intent(context, TransferStockStockDetailsActivity.class);
    intent.putExtra("transferStockInfo", transferStockInfo);

    intent.putExtra("transferStockListEntry",transferStockListEntry);
    intent.putExtra("editingStockListIndex",editingStockListIndex);

    startActivityForResult(intent, REQUEST_CODE_ACTIVITY_DETAILS);
  } // end openStockDetailsActivity()



  /* --------------------------------------------------------------------------------------------- */
  private void showMessage(String message) {
    // Every message uses the error caption. Any exception from building or showing the dialog is
    // printed and dropped, so showing a message never breaks the caller.
    try {
      InfoDialog infoDialog = new InfoDialog(context);
      infoDialog.show(getString(R.string.cap_error), message, () -> {});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {


    // Details result: RESULT_OK adds or edits an entry, and code 1000 asks to delete the entry at
    // editingStockListIndex.
    if (requestCode == REQUEST_CODE_ACTIVITY_DETAILS){

      if(resultCode == Activity.RESULT_OK) {
        TransferStockInfo transferStockInfo = (TransferStockInfo)data.getSerializableExtra("transferStockInfo");
        double quantityToTransfer = data.getDoubleExtra("quantityToTransfer", 0);
        int selectedBatchIndex = data.getIntExtra("selectedBatchIndex", -1);
        int editingStockListIndex = data.getIntExtra("editingStockListIndex", -1);


        // The details screen must always return this extra. An empty name falls back to the
        // selected batch name, or to no batch when the index is -1 or the "new batch" entry.
        String newBadName = data.getStringExtra("newBatchName");
        if(newBadName.compareTo("") == 0){
          newBadName = selectedBatchIndex > -1 && selectedBatchIndex < transferStockInfo.getBatchInfos().size() ? ((BatchInfo) transferStockInfo.getBatchInfos().get(selectedBatchIndex)).getBatchName() : "";
        }

        // The details screen returns -1 when it was opened for a new entry, so any other index
        // means edit mode.
        boolean isEditing = (editingStockListIndex != -1 ? true :false);


        if(isEditing){

          // Edits are checked by the same quantity validator as adds; on an error the message is
          // shown and no thread starts.
          validatorInputQuantity validator = null;
          validator = new validatorInputQuantity(quantityToTransfer);
          if (validator.error.length() > 0) {
            showMessage(validator.error+" \n\rКоличество: "+validator.quantity);
            return;
          }
          // The edit targets the entry id at the returned index, so the list must not have been
          // reloaded in a different order since the details screen opened.
          TransferStockInfoEditThread editThread = new TransferStockInfoEditThread(stockListEntries.get(editingStockListIndex).getId(), quantityToTransfer, newBadName, new IPrePosActions<Boolean>() {
            @Override
            public void ErrorAction(String message) {
              showMessage(message);
            }
            @Override
            public void PreAction() {
            }


            @Override
            public void PostAction(Boolean result) {

              if(result != null && result == true) {
                refreshStockList();
              }
            }
          });

          editThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }else{

          // New entries go through addStockToList, which checks the quantity and reloads the list
          // on success.
          addStockToList(transferStockInfo, quantityToTransfer, newBadName, result -> refreshStockList());
        }
      }else if(resultCode == 1000){
        int selectedLongTapListItemIndex = data.getIntExtra("editingStockListIndex", -1);
        deleteStockFromList(stockListEntries.get(selectedLongTapListItemIndex).getId());
      }

    }else if(requestCode == REQUEST_CODE_ACTIVITY_FINALIZE){
      if(resultCode == Activity.RESULT_OK){

        String notes = data.getStringExtra("notes");
        // Closes the transfer for the currently selected store pair, using the close method from
        // the settings and the notes typed on the finalize screen.
        TransferStockInfoCloseThread closeThread = new TransferStockInfoCloseThread(stores.get(spinnerFromStore.getSelectedItemPosition()).getId(), stores.get(spinnerToStore.getSelectedItemPosition()).getId(), TransferStockSettings.getInstance().getCloseMethod(), notes,new IPrePosActions<Boolean>() {
          @Override
          public void ErrorAction(String message) {
            showMessage(message);
          }


          @Override
          public void PreAction() {
          }

          @Override
          public void PostAction(Boolean result) {

            if(result != null && result == true){
              refreshStockList();
            }
          }
        });


        closeThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

    }else if(requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
      if(resultCode == Activity.RESULT_OK) {
        StockInfoPagedResult.StockInfo clickedStockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
        // The field is cleared first, so the append below leaves only the picked stock's barcode.
        // The scan path then runs just as if the barcode were typed and Enter pressed.
        txtBarcode.setText("");
        txtBarcode.setText(txtBarcode.getText().toString()+clickedStockInfo.getBarcode());
        txtBarcode.setSelection(txtBarcode.getText().length());
        onBarCodePopulated();
      }
    }

  } // end onActivityResult



  /**
   * Handles a finished barcode: parses it, looks up the stock for the selected store pair, then
   * opens the details screen or adds entries directly, depending on the input mode.
   */
  private void onBarCodePopulated(){

    BarcodeData barcodeData = GlobalFuncs.ParseBarcode(txtBarcode.getText().toString());
    if(barcodeData == null){
      // Text that does not parse as a barcode is ignored and left in the field.
      return;
    }

    String stockBarcode = barcodeData.getBarcode();

    // Stops when the stores have not loaded yet or a spinner has no selection, since the store ids
    // below would have no index to read.
    if(stores.isEmpty() || spinnerFromStore.getSelectedItemPosition() < 0 || spinnerToStore.getSelectedItemPosition() < 0){
      return;
    }

    Integer fromstoreId = stores.get(spinnerFromStore.getSelectedItemPosition()).getId();
    Integer tostoreId = stores.get(spinnerToStore.getSelectedItemPosition()).getId();

    // Looks up by barcode, so the stock id is passed as -1.
    TransferStockInfoThread infoThread = new TransferStockInfoThread(stockBarcode, -1, fromstoreId, tostoreId, -1,  new IPrePosActions<TransferStockInfo>() {
      @Override
      public void PreAction() {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void PostAction(TransferStockInfo transferStockInfo) {
        progress.setVisibility(View.GONE);
        if(transferStockInfo == null){
          // Not found: the field is just cleared, with no message.
          txtBarcode.setText("");
        }else{
          if(!transferStockInfo.getIsAllowedNegative()){
            showMessage("Склада не разрешава прехвърлянето на стока с отрицателно количество\n\nСтока : \n"+transferStockInfo.getStockName()+"\n\nНалично к-во :"+transferStockInfo.getFromStoreQuantity());
            // Selecting the text lets the next scan overwrite it.
            txtBarcode.selectAll();
            return;
          }


          // STANDARD mode asks the user for the quantity in the details screen; TERMINAL mode adds
          // the scanned quantity at once, without the details screen.
          if(TransferStockSettings.getInstance().getInputMode() == TransferStockSettings.InputMode.STANDARD){
            openStockDetailsActivity(transferStockInfo, null, -1);

          }else if(TransferStockSettings.getInstance().getInputMode() == TransferStockSettings.InputMode.TERMINAL){

            // Total to move equals the quantity parsed from the barcode times the stock's
            // quantity. For example 2 scanned times 3 per unit gives 6.
            double futureQuantityToTransfer = barcodeData.getQuantity() * transferStockInfo.getQuantity();

            txtBarcode.setText("");

            // spread the quantity over the batches that still have something left
            if(transferStockInfo.getBatchInfos().size() != 0){

              for(int i = 0;i<transferStockInfo.getBatchInfos().size();i++){

                BatchInfo batchInfo = (BatchInfo) transferStockInfo.getBatchInfos().get(i);

                double transferedForBatchId = 0;
                // ako partidata e transferirana
                for(int z = 0;z < stockListEntries.size();z++){
                  TransferStockListEntry transSLE = stockListEntries.get(z);
                  if(transSLE.getStockId() == transferStockInfo.getStockId() && transSLE.getBatchName().equals(batchInfo.getBatchName())){
                    transferedForBatchId = transSLE.getQuantityToTransfer(); //transfered
                    break;
                  }else{
                    transferedForBatchId = 0;
                  }
                }


                // quantity still left in the batch
                double availableForBatchQuantity = batchInfo.getQuantity() - transferedForBatchId;
                // Batches with nothing left after what is already listed are skipped.
                if(availableForBatchQuantity <= 0){
                  continue;
                }

                double quantityForClosing;
                // Takes the smaller of what the batch has left and what is still to move. Example:
                // total 6, batch A holds 4 with 1 already listed, so it takes 3 and 3 remain;
                // batch B holds 5 with none listed, so it takes 3, 0 remain, and the loop stops.
                if(availableForBatchQuantity < futureQuantityToTransfer){
                  quantityForClosing = availableForBatchQuantity;//dostupno
                }else{
                  quantityForClosing = futureQuantityToTransfer;
                }


                futureQuantityToTransfer -= quantityForClosing;

                // Each batch gets its own add call and thread, and each success reloads the list.
                addStockToList(transferStockInfo, quantityForClosing, batchInfo.getBatchName(), result ->
                    refreshStockList()
                );

                if(futureQuantityToTransfer == 0){
                  break;
                }

              } // end for

              // quantity left over after all batches are used up
              if(futureQuantityToTransfer > 0){
                addStockToList(transferStockInfo, futureQuantityToTransfer, "", result ->
                    refreshStockList()
                );
              }
            }else{
              // A stock with no batches gets the whole quantity as a single entry with no batch
              // name.
              addStockToList(transferStockInfo, futureQuantityToTransfer, "", result ->
                  refreshStockList()
              );
            }

          }

        }
      }


      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }
    });

    infoThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /* --------------------------------------------------------------------------------------------- */
  // ---------- Delete Stock From List
  final void deleteStockFromList(int stockListEntryId) {

    // Removes the entry by its id on a background thread; the list reloads only when the thread
    // reports true.
    TransferStockInfoDeleteThread deleteThread = new TransferStockInfoDeleteThread(stockListEntryId, new IPrePosActions<Boolean>() {
      @Override
      public void PreAction() {
      }

      @Override
      public void PostAction(Boolean result) {
        if(result != null && result == true){
          refreshStockList();
        }
      }

      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }
    });

    deleteThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }



  /**
   * Adds one entry for the stock, quantity and batch name. An invalid quantity shows the
   * validator's message and starts no thread, so the callback is never called.
   */
  private void addStockToList(TransferStockInfo transferStockInfo, double quantity, String batchName, ICallBack_Object callback){

    validatorInputQuantity validator = null;
    validator = new validatorInputQuantity(quantity);
    if (validator.error.length() > 0) {
      showMessage(validator.error+" \n\rКоличество: "+validator.quantity);
      return;
    }

    TransferStockInfoAddThread addThread = new TransferStockInfoAddThread(transferStockInfo, quantity, batchName, new IPrePosActions<Boolean>() {
      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }


      @Override
      public void PreAction() {
      }

      @Override
      public void PostAction(Boolean result) {

        if(result != null && result == true){
          // The callback runs only on a true result; false or null leave the list as it was.
          callback.CallMe(result);
        }
      }
    });

    addThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }


  /* --------------------------------------------------------------------------------------------- */
  // ---------- Refresh Stock List
  private void refreshStockList(){
    // Reloads the full list from the thread's result and replaces the shared entries in place, in
    // the reverse of the order the thread returns.
    final TransferStockInfoGetDataThread getDataThread = new TransferStockInfoGetDataThread(new IPrePosActions<ArrayList<TransferStockListEntry>>() {

      @Override
      public void PreAction() {
      }

      @Override
      public void PostAction(ArrayList<TransferStockListEntry> list) {

        stockListEntries.clear();

        // A null list leaves the screen empty, since the old entries were already cleared above.
        if(list != null) {
          Collections.reverse(list);
          stockListEntries.addAll(list);
        }

        stockListAdapter.notifyDataSetChanged();
      }

      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }

    });

    getDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  /**
   * Cancels the current transfer on a background thread and reloads the list when the thread
   * reports true.
   */
  public void cancelProtocol(){
    TransferStockInfoCancelThread cancelThread = new TransferStockInfoCancelThread(new IPrePosActions<Boolean>() {
      @Override
      public void ErrorAction(String message) {
        showMessage(message);
      }

      @Override
      public void PreAction() {
      }

      @Override
      public void PostAction(Boolean result) {

        if(result != null && result == true){
          refreshStockList();
        }
      }
    });

    cancelThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }




  //--------------------Store Spinner (from-to)--------------------

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    // Saves the chosen store id for each spinner, so the next time the stores load the same stores
    // are selected again.
    if(parent.getId() == spinnerFromStore.getId() ) {

      TransferStockSettings.getInstance().setLastSelectedFromStoreId(stores.get(spinnerFromStore.getSelectedItemPosition()).getId());

    } else if(parent.getId() == spinnerToStore.getId() ) {

      TransferStockSettings.getInstance().setLastSelectedToStoreId(stores.get(spinnerToStore.getSelectedItemPosition()).getId());
    }
  }


  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }
}
