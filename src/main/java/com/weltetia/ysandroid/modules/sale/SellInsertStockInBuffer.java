/*
 * Lets the user set a quantity and comments for one stock item, then adds it to, or edits it in,
 * the buffer of the active table in SellData. onCreate reads the stock, comments and flags from
 * the intent, fills the labels, and fetches the item's additional stocks as JSON. The comments and
 * additional-stock screens report back through onActivityResult, which replaces stockComments and
 * rebuilds the list adapter. Saving runs on a worker thread, writes to SellData.getTableInfo(),
 * and returns the stock, quantity, isAdded and isEdited to the caller.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.modules.sale.adapters.CommentsAdapter;
import com.weltetia.ysandroid.modules.sale.threads.AdditionalStocksThread;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request codes 107 and 118 tie the comments and additional-stock screens started in onClick to
 * their branches in onActivityResult.
 */
@SuppressWarnings({ "rawtypes", "unchecked"})
public class SellInsertStockInBuffer extends FragmentActivity implements View.OnClickListener , TextView.OnEditorActionListener { 
	private Context context;
	private ImageView btBack = null;
	private ImageView btOk = null;
	private EditText etStockQuantity = null;
	private TextView btStockAddComment = null;
	private TextView btStockAddAddedStock = null;
	private GroupsDataServerB stock = null;
	private ArrayList<CommentsData> stockComments;
	private ListView lvStockComments = null;
	private CommentsAdapter commentsAdapter;
	private ProgressBar pBar = null;
	private boolean editMode = false;
	private boolean reqModifier = false;
	// Starts as the intent's Quantity, with 0 replaced by 1. onSaveClick overwrites it with the
	// typed value before checkIsEdited compares it to old_quantity.
	private double quantity = 1;
	private double old_quantity = 1;
	// True when the intent had no Quantity or a Quantity of 0; it selects the new-line case and is
	// forwarded to both child screens.
	private boolean isNewStock;
	private boolean isEdited;
	
	private ArrayList<CommentsData> personalComments = null;
	
	// Filled from the JSON rows in onCreate and passed to the additional-stock screen.
	ArrayList<additionalStocks> additionalStocks = new ArrayList<additionalStocks>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell_insert_stock_in_buffer);
		
		this.context = this;
		
		btBack = (ImageView)findViewById(R.id.sell_insert_stock_buffer_back);
		btOk = (ImageView)findViewById(R.id.sell_insert_stock_buffer_ok);
		pBar = (ProgressBar) findViewById(R.id.pBar);
		
		TextView sell_insert_stock_buffer_name = (TextView) findViewById(R.id.sell_insert_stock_buffer_name);
		TextView txt_price = (TextView) findViewById(R.id.sale_item_price);
		TextView txt_quantity = (TextView) findViewById(R.id.sale_item_quantity);
		TextView txt_location = (TextView) findViewById(R.id.sale_item_location);
		TextView txt_address = (TextView) findViewById(R.id.sale_item_address);
		etStockQuantity = (EditText) findViewById(R.id.sell_insert_stock_buffer_quantity);
		btStockAddComment = (TextView) findViewById(R.id.sell_insert_stock_buffer_add_comment);
		btStockAddAddedStock = (TextView) findViewById(R.id.sell_insert_stock_buffer_add_added_stock);
		lvStockComments = (ListView) findViewById(R.id.sell_insert_stock_buffer_comments);
		
		btBack.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btStockAddComment.setOnClickListener(this);
		btStockAddAddedStock.setOnClickListener(this);
		
		// A missing Stock or extras bundle makes these calls throw. The error is shown and
		// onCreate returns before the labels and the quantity field are set up.
		try{						
			stock = ((GroupsDataServerB) this.getIntent().getSerializableExtra("Stock"));
			stockComments = (ArrayList<CommentsData>) getIntent().getSerializableExtra("Comments");
			reqModifier = getIntent().getExtras().getBoolean("reqModifier");
			personalComments = stock.getComments();
			
			editMode = SellInsertStockInBuffer.this.getIntent().getBooleanExtra("EditMode", false);
			quantity = SellInsertStockInBuffer.this.getIntent().getDoubleExtra("Quantity", 0);
			
			if(quantity == 0.0d){
				quantity = 1.0d;
				isNewStock = true;
			}else{
				isNewStock = false;
			}
			
			old_quantity = quantity;
		}catch(Exception e){
			CustomDialogs.showErrorMessage(this, getString(R.string.err_get_input_data));
			return;
		}
		
		// Prices show two decimals; quantities show up to three with trailing zeros dropped, so
		// 2.5 shows as 2.5 and 3.0 as 3.
		DecimalFormat priceFormat = new DecimalFormat("0.00");
		DecimalFormat quantityFormat = new DecimalFormat("#.###");

		sell_insert_stock_buffer_name.setText(stock.getName());
		
		txt_price.setText(this.getResources().getText(R.string.txt_price)+
				" " + priceFormat.format(stock.getPrice()) + " " +
				GlobalSettings.ysApp.getValutaInfo().Sign);
		// A quantity of -1 hides the available-quantity label.
		if(stock.getQuantity() == -1){
			txt_quantity.setVisibility(View.GONE);
		}else{
			txt_quantity.setVisibility(View.VISIBLE);
			txt_quantity.setText(this.getResources().getText(R.string.available_qty) + " " + 
					quantityFormat.format(stock.getQuantity()));
		}
		if(stock.getLocation() == null){
			txt_location.setVisibility(View.GONE);
		}else{
			txt_location.setVisibility(View.VISIBLE);
			txt_location.setText(this.getResources().getText(R.string.txt_location) + " " + stock.getLocation());
		}
		if(stock.getAddress() == null) {
			txt_address.setVisibility(View.GONE);
		}
		else {
			txt_address.setVisibility(View.VISIBLE);
			txt_address.setText(this.getResources().getText(R.string.txt_address) + " " + stock.getAddress());
		}
		
		etStockQuantity.setText(quantityFormat.format(quantity));
		// Selecting all the text lets the first keystroke replace the prefilled quantity.
		etStockQuantity.selectAll();
		etStockQuantity.setOnEditorActionListener(this);
		etStockQuantity.requestFocus();
				
		// With no comments from the intent and reqModifier set, this opens the comments screen
		// straight away.
		loadStockComments(null,false);

		try {
			// getAdditionalStocks waits for its task, so onCreate does not go on until the data
			// arrives. Its error text is not a JSON array, so a failure lands in the catch and
			// hides the button; an empty array hides it too.
			JSONArray json_stocks = new JSONArray(getAdditionalStocks());
			if(json_stocks.length() == 0){
				btStockAddAddedStock.setVisibility(View.INVISIBLE);
			}else{
				for (int i = 0; i<json_stocks.length();i++){
					JSONObject json_row = json_stocks.getJSONObject(i);

					// Each row must have name, stk_idnumb and stock_price. A missing key throws
					// and hides the button, while rows read before it stay in the list.
					additionalStocks additionalStock = new additionalStocks(json_row.getString("name"),json_row.getLong("stk_idnumb"),json_row.getDouble("stock_price"),0);
					additionalStocks.add(additionalStock);
				}
			}
		}catch (Exception ee){
			btStockAddAddedStock.setVisibility(View.INVISIBLE);
		}

	}

	// Builds a buffer row from the stock and the typed quantity, with row number 0. Empty or
	// non-numeric text makes parseDouble throw, which onClick catches and reports.
	private SellBuffData getSellBuffData(){
		SellBuffData sbd = new SellBuffData(this, //контекст
				stock.getId(),	// stk_id на стока
				0, // пореден номер на ред
				stock.getName(),   // име на стока
				Double.parseDouble(etStockQuantity.getText().toString()), //количество
				stock.getPrice(), //цена
				isNewStock, //нов ли е реда 
				stock.getKindType(), // kind type
				stock.getReqModifier(), // реквест модифиер
				null,
				stock.getIsReadyFromKitech() // isreadyfromkitech
				);
		return sbd;
	}
	// Starts AdditionalStocksThread on the thread pool with the stock id and blocks on get(). Any
	// exception is turned into its string and returned in place of the JSON.
	public String getAdditionalStocks() {
		String ret = "";
		try{
			AdditionalStocksThread getAdditionalStocks = new AdditionalStocksThread(this);

			AsyncTask<Integer, Void, String> additionalStocks = getAdditionalStocks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stock.getId());
			ret = additionalStocks.get();
		}catch(Exception e){
			ret = e.toString();
		}
		return ret;
	}
	
	// A non-null comments list replaces stockComments. IsAdditonalStockChanged is stored on the
	// new adapter for checkIsEdited to read later.
	private void loadStockComments(ArrayList<CommentsData> comments,boolean IsAdditonalStockChanged){
		if(stockComments == null && reqModifier == true&& comments == null){
			onClick(btStockAddComment);
			return;
		}		
		if(comments != null){
			stockComments = comments;
		}
		if(stockComments == null && comments == null){
			return;
		}		
		// Every comment in the list is marked selected before the adapter is built from it and
		// from the stock's own comments.
		for (CommentsData cd : stockComments) {
			cd.setSelected(true);
		}
		commentsAdapter = new CommentsAdapter(this,stockComments,stock.getComments(),1);
		commentsAdapter.setIsAdditionalStockChanged(IsAdditonalStockChanged);
		lvStockComments.setAdapter(commentsAdapter);
		
		commentsAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
			}
		});
	}
	
	private void setIsEdited(boolean yesOrNo){
		isEdited = yesOrNo;
	}
	
	// Needs an active table in SellData. Empty text throws with a message and non-numeric text
	// throws NumberFormatException; otherwise the result of the buffer call is returned.
	private Boolean setStockBufferQuantity() throws Exception{
		Boolean returnVar = false;
		
		if(etStockQuantity.getText().toString().isEmpty()){
			throw new Exception(this.getString(R.string.err_stock_quantity_NA));
		}
		double quantity = Double.parseDouble(etStockQuantity.getText().toString());
		
		if(editMode){
			returnVar = SellData.getTableInfo().editStockInBuff(this.stock , quantity , this.stockComments);
			
		}else{
			returnVar = SellData.getTableInfo().AddStockToBuff(this.stock , quantity , this.stockComments);
		}

		return returnVar;
	}

	@Override
	public void onClick(View arg0) {
		// The comments screen opens only when the built row's id is above 0. It receives the
		// stock, the stock's own and the current comments, and request code 107.
		if(arg0.getId() == btStockAddComment.getId()){
			try {
				SellBuffData sbd = this.getSellBuffData();
				Boolean addPreviousStockComments = false;
				if(sbd != null && sbd.getId() > 0){
					Bundle b = new Bundle();
					b.putSerializable("Stock", stock);
					b.putSerializable("PersonalComments", personalComments);
					b.putSerializable("Comments", stockComments);
					b.putInt("stk_id" , sbd.getId());
					b.putBoolean("isNewStock" , isNewStock);
					b.putBoolean("addPreviousStockComments", addPreviousStockComments);
					Intent intent = new Intent(SellInsertStockInBuffer.this, sell_comments_src.class);
					intent.putExtras(b);
					startActivityForResult(intent, 107);					
				}
			} catch (Exception e) {
				e.printStackTrace();
				CustomDialogs.showErrorMessage(SellInsertStockInBuffer.this ,
						this.getString(R.string.err_insert_stock_in_buffer));				
			}
			
		}else if(arg0.getId() == btStockAddAddedStock.getId()){
			// Opens the additional-stock screen with request code 118, passing the parsed
			// additional stocks and the current comments.
			try {
				Bundle b = new Bundle();
				b.putInt("stk_id", stock.getId());
				b.putSerializable("AdditionalStocks",additionalStocks);
				b.putSerializable("Comments",stockComments);
				b.putBoolean("isNewStock",isNewStock);
				b.putLong("buffer_id",(long) 11);
				Intent intent = new Intent(SellInsertStockInBuffer.this, sell_stock_addintional_stocks_src.class);
				intent.putExtras(b);
				startActivityForResult(intent, 118);


			} catch (Exception e) {
				e.printStackTrace();
				CustomDialogs.showErrorMessage(SellInsertStockInBuffer.this ,
						this.getString(R.string.err_insert_stock_in_buffer));
			}
		}else if(arg0.getId() == btBack.getId()){
			finish();
		}else if(arg0.getId() == btOk.getId()){
			onSaveClick();
		}
	}
	
	// Runs the save on a new thread, so the buffer write, setResult and finish happen off the UI
	// thread; only the progress bar changes go through runOnUiThread.
	private void onSaveClick(){
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pBar.setVisibility(View.VISIBLE);					
					}
				});
				
				try {
					Intent returnIntent;
					Boolean added = setStockBufferQuantity();
					// Re-read after the buffer write so checkIsEdited compares the saved value: an
					// old value of 1 and a typed value of 2 marks the line edited.
					quantity = Double.parseDouble(etStockQuantity.getText().toString());
					// A false result is turned into an exception so both failures share the error
					// path below, which hides the progress bar and keeps the screen open.
					if(added == false){
						throw new Exception("Възникна грешка при добавяне на стоката в буфера");
					}
					checkIsEdited();					
					returnIntent = new Intent();
					returnIntent.putExtra("Stock", stock);
					returnIntent.putExtra("Quantity", quantity);
					returnIntent.putExtra("isAdded", added);
					returnIntent.putExtra("isEdited", isEdited);
					setResult(FragmentActivity.RESULT_OK, returnIntent);	
					
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pBar.setVisibility(View.GONE);
							CustomDialogs.showErrorMessage(context, getString(R.string.err_insert_stock_in_buffer));
						}
					});					
				}
			}
		});
		t.start();
	}
	
	// Only ever sets isEdited to true: when additional stocks changed, or when the quantity
	// differs from the one the screen opened with.
	private void checkIsEdited(){
		if(commentsAdapter != null && commentsAdapter.getIsAdditionalStockChanged()){
			setIsEdited(true);
		}
		if(old_quantity != quantity){
			setIsEdited(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK leaves the comments as they were. A result without
		// COMMENTS closes this screen with RESULT_OK and no data.
		if(requestCode == 107){ // ( sell_comments_src )
			if(resultCode == RESULT_OK){
				ArrayList<CommentsData> loadedComments = (ArrayList<CommentsData>) data.getExtras().getSerializable("COMMENTS");				
				
				if(loadedComments == null){
					SellInsertStockInBuffer.this.setResult(RESULT_OK);
					SellInsertStockInBuffer.this.finish();
				}else{
					loadStockComments(loadedComments,false);
				}				
			}
		}else if(requestCode == 118){
			if(resultCode == RESULT_OK){
				ArrayList<CommentsData> loadedComments = (ArrayList<CommentsData>) data.getExtras().getSerializable("COMMENTS");
				if(loadedComments == null){
					Intent intent = new Intent();
					intent.putExtra("isEdited", isEdited);
					setResult(RESULT_OK,intent);
					finish();
				}else{
					loadStockComments(loadedComments,true);
				}
			}else if(resultCode == 666){
				CustomDialogs.showInfoMessage(SellInsertStockInBuffer.this,"Стоката няма конфигурирани добавки.");
			}
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Parsed as (event non-null, Enter and key down) or IME_ACTION_DONE, so DONE saves even
        // when event is null.
        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN ||
        		actionId == EditorInfo.IME_ACTION_DONE) {
        	onSaveClick();
        }
        // Returning false leaves the event unconsumed, so the default editor action still runs.
        return false;
	}
	@Override
	protected void onDestroy() {
		if(commentsAdapter != null)
			commentsAdapter.setIsAdditionalStockChanged(false);
		super.onDestroy();
	}
}
