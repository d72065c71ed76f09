/*
 * Shows one stock item during a revision, lets the user enter the quantity found and, for
 * batch-tracked stock, pick or type a batch, then returns the result through setResult. onCreate
 * reads a TransferStockInfo from the launching intent and fills the labels. It looks up any
 * earlier entry for the same stock in RevisionFragment's shared stockListEntries. The chosen batch
 * lives in two places kept in step: the Integer tag of autoCompleteBatchName (0 when none) and the
 * field partida_id (-1 when none). The OK path runs onClick, an optional confirmation,
 * finishActivity's batch checks, and finally insertInBuf, which packs the intent extras and closes
 * the screen.
 */
package com.weltetia.ysandroid.modules.revision;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.module_revision.RevisionStockListEntry;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

import java.util.ArrayList;

/**
 * Acts as its own listener for the buttons, the batch field and the batch list; both handlers tell
 * the sources apart by view id.
 */
public class RevisionStockDetailsActivity extends AppCompatActivity implements View.OnClickListener,
																				AdapterView.OnItemClickListener {

	private Context context;
	private TextView txtStockName;
	private TextView txtStockPrice;
	private TextView txtStockAddress;
	private TextView txtStockLocation;
	private TextView txtAvailableQuantity;
	private TextView txtAddedQuantitySoFarLabel;
	private TextView txtAddedQuantitySoFar;
	private EditText inputFoundQuantity;
	private AutoCompleteTextView autoCompleteBatchName;
	private ListView batchesList;
	private Button btnCancel;
	private Button btnOK;

	/**
	 * Received from the caller and handed back unchanged in the result intent.
	 */
	private TransferStockInfo stockInfo;
	/**
	 * The first entry in RevisionFragment's list with the same stock id, or null when this stock
	 * has not been counted yet; it decides whether OK asks for confirmation.
	 */
	private RevisionStockListEntry alreadyAddedRevisionStockListEntry = null;

	ArrayAdapter batchesListAdapter;	//адаптер на списъка с партиди; освежава се, за да се засенчи
										//редът на избраната партида, а този с предишно избрана
										//да остане без този фон.
	private int partida_id = -1;
	private final int mSelectedItem = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		context = this;

		setContentView( R.layout.module_revision_details_activity );

		// The caller must put a TransferStockInfo under this key; every later use reads stockInfo
		// without a null check.
		stockInfo = (TransferStockInfo) getIntent().getSerializableExtra( "transferStockInfo" );

		txtStockName = (TextView) findViewById( R.id.txtStockName );
		txtStockPrice = (TextView) findViewById( R.id.txtStockPrice );
		txtStockAddress = (TextView) findViewById( R.id.txtStockAddress );
		txtStockLocation = (TextView) findViewById( R.id.txtStockLocation );
		txtAddedQuantitySoFarLabel = (TextView) findViewById( R.id.txtAddedQuantitySoFarLabel );
		txtAddedQuantitySoFar = (TextView) findViewById( R.id.txtAddedQuantitySoFar );
		txtAvailableQuantity = (TextView) findViewById( R.id.txtAvailableQuantity );
		inputFoundQuantity = findViewById( R.id.inputFoundQuantity );
		autoCompleteBatchName = findViewById( R.id.autoCompleteBatchName );
		batchesList = findViewById( R.id.batchesList );
		btnCancel = (Button) findViewById( R.id.btnCancel );
		btnCancel.setVisibility( View.VISIBLE );
		btnOK = (Button) findViewById( R.id.btnOK );


		txtStockName.setText( stockInfo.getStockName() );
		// Uses the default locale, so a price of 12.5 shows as "12.50" followed by the currency
		// string, with the locale's decimal mark.
		txtStockPrice.setText( String.format( "%.2f %s", stockInfo.getPrice(),
											  getResources().getString( R.string.currency ) ) );
		txtStockAddress.setText( stockInfo.getAddress() );
		txtStockLocation.setText( stockInfo.getLocation() );
		txtAvailableQuantity.setText( GlobalSettings.getDecimalFormat().format( stockInfo.getFromStoreQuantity() ) );

		btnCancel.setOnClickListener( this );
		btnOK.setOnClickListener( this );


		// Pre-fills the field with the quantity already held in stockInfo, so pressing OK without
		// typing submits that value.
		inputFoundQuantity.setText( GlobalSettings.getDecimalFormat().format( stockInfo.getQuantity() ) );
		//Автоматично изделяне на текста, ако в полето за количество вече има нещо
		inputFoundQuantity.setSelectAllOnFocus( true );
		inputFoundQuantity.requestFocus();

		// Tag 0 stands for "no batch picked". The tag is changed by a list click, by getView and by
		// the text watcher, which matches the text to a batch name. It is cast straight to int, so it must always hold an Integer.
		autoCompleteBatchName.setTag( 0 );//за да знаем, дали е променена стойността, подадена от ListView-то

		// Batch controls appear only for batch-tracked stock; otherwise both stay hidden and the
		// tag keeps 0.
		if (stockInfo.getWorksWithBatches()) {

			autoCompleteBatchName.setVisibility( View.VISIBLE );

			batchesList.setVisibility( View.VISIBLE );

			ArrayList<String> batchNames = new ArrayList<>();
			ArrayList<Integer> batchIDs = new ArrayList<>();
			// Builds the drop-down names in the same order as getBatchInfos, so a name's position
			// matches its BatchInfo.
			for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
				batchNames.add( stockInfo.getBatchInfos().get( i ).getBatchName() );
				batchIDs.add( stockInfo.getBatchInfos().get( i ).getId() );
			}
			//Попълване на падащия списък на полето с имената на партидите
			ArrayAdapter adapter = new ArrayAdapter( this,
														android.R.layout.simple_list_item_1, batchNames );
			autoCompleteBatchName.setAdapter( adapter );
			// Together with the focus and click handlers below, this opens the full list without
			// the user typing first.
			autoCompleteBatchName.setThreshold( 0 );
			autoCompleteBatchName.setOnClickListener( this );

			autoCompleteBatchName.addTextChangedListener( new TextWatcher() {
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				}

				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
				}

				@Override
				public void afterTextChanged( Editable s ) {
					// Exact, case-sensitive comparison, and the first equal name wins. Typing "A1"
					// when batch "A1" has id 7 sets tag 7 and partida_id 7. Typing just "A" sets
					// tag 0 and partida_id -1. A batch whose id is 0 therefore reads as no batch.
					int matchedId = 0;
					for (int i = 0; i < stockInfo.getBatchInfos().size(); i++) {
						if (s.toString().equals( stockInfo.getBatchInfos().get( i ).getBatchName() )) {
							matchedId = stockInfo.getBatchInfos().get( i ).getId();
							break;
						}
					}
					autoCompleteBatchName.setTag( matchedId );
					partida_id = matchedId == 0 ? -1 : matchedId;
				}
			} );

			autoCompleteBatchName.setOnFocusChangeListener( new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange( View v, boolean hasFocus ) {
					if (hasFocus) {
						autoCompleteBatchName.showDropDown();
					}
				}
			} );

			// Rows are drawn from getBatchInfos by position. Calling notifyDataSetChanged after
			// partida_id changes redraws every visible row with the right background.
			batchesListAdapter = new ArrayAdapter( this, R.layout.listview_item_1_row_2_cols, R.id.text1,
													stockInfo.getBatchInfos() ) {
				@Override
				public View getView( int position, View convertView, ViewGroup parent ) {

					BatchInfo batchInfo = stockInfo.getBatchInfos().get( position );

					// The base adapter fills text1 from the item's toString; the next lines
					// overwrite it with the name and formatted quantity.
					View view = super.getView( position, convertView, parent );
					TextView batchName = view.findViewById( R.id.text1 );
					TextView batchQuantity = view.findViewById( R.id.text2 );

					batchName.setText( batchInfo.getBatchName() );
					batchQuantity.setText( GlobalSettings.getDecimalFormat().format( batchInfo.getQuantity() ) );

					//Ако реда е взет от списъка, то другият избран трябва да стане без фон
					if (partida_id == batchInfo.getId()) {

						view.setBackgroundColor( context.getResources().getColor( R.color.ys_orange_very_light ) );

						//Показване в полето, че партида е била въведена
						autoCompleteBatchName.setText( stockInfo.getBatchInfos().get( position ).getBatchName() );
						// setText above also fires the text watcher, which derives the tag from
						// the name; this line then sets it straight from the row's id.
						autoCompleteBatchName.setTag( stockInfo.getBatchInfos().get( position ).getId() );
					} else {
						view.setBackgroundColor( Color.WHITE );
					}

					return view;
				}
			};

			batchesList.setAdapter( batchesListAdapter );

			batchesList.setOnItemClickListener( this );
		} else {
			autoCompleteBatchName.setVisibility( View.GONE );
			batchesList.setVisibility( View.GONE );
		}


		//set number of quantity added so far of this stock
		ArrayList<RevisionStockListEntry> stockListEntries = RevisionFragment.getInstance().stockListEntries;
		for (int i = 0; i < stockListEntries.size(); i++) {
			final RevisionStockListEntry finalRs = stockListEntries.get( i );
			if (finalRs.getStockId() == stockInfo.getStockId()) {
				alreadyAddedRevisionStockListEntry = finalRs;
				break;
			}
		}

		//hide the added-so-far value if the stock is not in the list yet
		if (alreadyAddedRevisionStockListEntry == null) {
			txtAddedQuantitySoFarLabel.setVisibility( View.GONE );
			txtAddedQuantitySoFar.setVisibility( View.GONE );
		} else {
			txtAddedQuantitySoFarLabel.setVisibility( View.VISIBLE );
			txtAddedQuantitySoFar.setVisibility( View.VISIBLE );
			txtAddedQuantitySoFar.setText(
					GlobalSettings.getDecimalFormat().format( alreadyAddedRevisionStockListEntry.getQuantityAvailable() ) );
		}
	}


	@Override
	public void onClick( View v ) {
		if (v.getId() == autoCompleteBatchName.getId()) {//Ако кликнем на полето за избор на партида то се
			// разгъва списък с наличните партиди
			autoCompleteBatchName.showDropDown();
		} else if (v.getId() == btnCancel.getId()) {
			// Cancelling returns an empty intent, so the caller gets no extras.
			setResult( Activity.RESULT_CANCELED, new Intent() );
			finish();
			return;
		} else if (v.getId() == btnOK.getId()) {

			//check for errors
			// no quantity added yet
			final double inputFoundQuantityDouble;

			try {
				String inputFoundQuantityString = inputFoundQuantity.getText().toString();
				// Accepts a comma as the decimal mark: "2,5" parses as 2.5. Empty or non-numeric
				// text throws, shows the missing-quantity error and keeps the screen open.
				// Negative numbers parse without error.
				inputFoundQuantityString = inputFoundQuantityString.replace( ',', '.' );
				inputFoundQuantityDouble = Double.parseDouble( inputFoundQuantityString );
			} catch (Exception e) {
				new InfoDialog( this ).show(
						getString( R.string.cap_error ),
						getString( R.string.err_missing_quantity ),
						() -> {
						}
				);
				return;
			}

			// With no earlier entry, no confirmation is asked and the batch checks run at once.
			if (alreadyAddedRevisionStockListEntry == null) {
				finishActivity( inputFoundQuantityDouble );
				return;
			} else {
				// The singular text is chosen only when the earlier quantity is exactly 1. The
				// text is filled with the earlier total and that total plus the new input, e.g. 3
				// and 5 for an input of 2.
				String msg = String.format(
						alreadyAddedRevisionStockListEntry.getQuantityAvailable() == 1 ?
								getString( R.string.question_confirm_multiple_additions_singular ) :
								getString( R.string.question_confirm_multiple_additions ),
						GlobalSettings.getDecimalFormat().format( alreadyAddedRevisionStockListEntry.getQuantityAvailable() ),
						GlobalSettings.getDecimalFormat().format( alreadyAddedRevisionStockListEntry.getQuantityAvailable()
																		  + inputFoundQuantityDouble ) );

				SpannableString ss = new SpannableString( msg );

				// A zero input replaces the message: with no batch matched it warns that the stock
				// will be zeroed, otherwise that the named batch will be.
				if ((int) autoCompleteBatchName.getTag() == 0 &&
						inputFoundQuantityDouble == 0) {

					msg = "Стоката ще бъде със занулено количество. Желаете ли да продължите?";

					ss = new SpannableString( msg );

				} else if ((int) autoCompleteBatchName.getTag() != 0 && inputFoundQuantityDouble == 0) {

					msg = "Партида / " + autoCompleteBatchName.getText().toString() +
							" / ще бъде със занулено количество. Желаете ли да продължите?";

					ss = new SpannableString( msg );
				}

				// Yes continues to finishActivity; No only closes the dialog and leaves the
				// entered values in place.
				CustomDialogs.showQuestionDialog( this,
						getString( R.string.confirm ),
						ss.toString(),
						getString( R.string.yes ),
						getString( R.string.no ),
						new DialogEventListener() {
							@Override
							public void onPositiveClick( Object object ) {
								finishActivity( inputFoundQuantityDouble );
							}

							@Override
							public void onNegativeClick() {
								return;
							}
						} );
			}


		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

		// setText fires the text watcher first, and the explicit tag and partida_id set after it
		// hold the clicked row's id.
		if (parent.getId() == batchesList.getId()) {//Click event за списъка с партиди: при клик по партида, тя се
			// появява в
			// полето за избор и ѝ се слага таг с нейния ID
			autoCompleteBatchName.setText( stockInfo.getBatchInfos().get( position ).getBatchName() );
			autoCompleteBatchName.setTag( stockInfo.getBatchInfos().get( position ).getId() );
			partida_id = stockInfo.getBatchInfos().get( position ).getId();

			batchesListAdapter.notifyDataSetChanged();//освежаване на фона на редовете в списъка

		}
	}

	/**
	 * The batch checks apply only to batch-tracked stock with a non-zero quantity. A zero
	 * quantity, or stock without batches, goes straight to insertInBuf.
	 */
	private void finishActivity( double inputFoundQuantityDouble ) {
		//ако има не-занулено количество
		if (stockInfo.getWorksWithBatches() &&
				Double.compare( inputFoundQuantityDouble, 0 ) != 0) {

			//няма нито избрана, нито въведена партида, а има количество
			if (autoCompleteBatchName.getText().toString().isEmpty() &&
					(int) autoCompleteBatchName.getTag() == 0 &&
					Double.compare( inputFoundQuantityDouble, 0 ) > 0) {

				// Blocks the result; the user must pick or type a batch before OK can succeed.
				new InfoDialog( this ).show(
						getString( R.string.cap_error ),
						"Стоката работи с партидни наличности, моля изберете партидата която ревизирате.",
						() -> {
						} );
				return;
			}
			//не е избрана съществуваща, но е въведена на сляпо и има количества
			else if ((int) autoCompleteBatchName.getTag() == 0 &&
					!autoCompleteBatchName.getText().toString().isEmpty() &&
					Double.compare( inputFoundQuantityDouble, 0 ) > 0) {

				// Typed text that matched no batch name leaves the tag at 0. Only after Yes is the
				// result sent with that typed name. No keeps the screen open.
				CustomDialogs.showQuestionDialog( this,
						getString( R.string.confirm ),
						"Няма такава партида, при приключване на ревизяита, въведената партида ще бъде създадена.",
						getString( R.string.yes ),
						getString( R.string.no ),
						new DialogEventListener() {
							@Override
							public void onPositiveClick( Object object ) {
								insertInBuf( inputFoundQuantityDouble );
							}

							@Override
							public void onNegativeClick() {
								return;
							}
						} );

				return;

			} else {
				// Reached when a batch is matched, or when the quantity is negative, since both
				// checks above need a positive value.
				insertInBuf( inputFoundQuantityDouble );
			}
		} else {
			insertInBuf( inputFoundQuantityDouble );
		}
	}

	/**
	 * Keys must match what the caller reads. partida_id comes from the tag, so it is 0 when no
	 * batch is matched, not the -1 held in the field. batchName carries the raw field text, which
	 * may be empty or a new name.
	 */
	private void insertInBuf( double inputFoundQuantityDouble ) {
		Intent intent = new Intent();
		intent.putExtra( "transferStockInfo", stockInfo );
		intent.putExtra( "foundQuantity", inputFoundQuantityDouble );
		intent.putExtra( "batchName", autoCompleteBatchName.getText().toString() );
		intent.putExtra( "partida_id", (int) autoCompleteBatchName.getTag() );

		setResult( Activity.RESULT_OK, intent );
		finish();
	}

}
