/*
 * Lets the user choose which document types are enabled in three groups (delivery, sales and
 * skrazpiski), plus four parameter flags, and stores the choice in
 * GlobalSettings.EditDocumentsParamsSettings. Each document checkbox carries its value as a view
 * tag. onCreate collects the checkboxes into three ordered lists and then restores their state
 * from comma-separated tag strings. A master checkbox per group checks or clears the whole group.
 * The lists are written back as comma-separated tags when the back button is pressed and again in
 * onPause.
 */
package com.weltetia.ysandroid.modules.edit_documents_module;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;

import java.util.ArrayList;

/**
 * Registers itself as a RadioGroup listener, but onCheckedChanged has an empty body.
 */
public class EditDocumentsParamsSettings extends FragmentActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener
{	
	private ImageView btnBack;
	
	/**
	 * The first three boxes are the group masters and the next four are the parameter flags. The
	 * rest are document boxes whose tags are the values that get saved and compared on load.
	 */
	private CheckBox chbDostavki,chbProdajbi,chbSKrazpiski,
	isPlasiorAllowed,isSellRepAllowed,isIzpylnitelAllowed,isDeliveryDateAllowed,
	
	dostavki_1,dostavki_2,dostavki_3,dostavki_4
	,dostavki_5,dostavki_6,dostavki_7,dostavki_8
	,dostavki_9,dostavki_10,dostavki_11
	,dostavki_12,dostavki_13,dostavki_14,dostavki_15,dostavki_16,dostavki_17,dostavki_18
	,dostavki_19,dostavki_20,dostavki_21
	

	,prodajbi_1,prodajbi_2,prodajbi_3,prodajbi_4,prodajbi_5,prodajbi_6,prodajbi_7,prodajbi_8,prodajbi_9,prodajbi_10
	,prodajbi_11,prodajbi_12,prodajbi_13,prodajbi_14,prodajbi_15,prodajbi_16,prodajbi_17,prodajbi_18,prodajbi_19
	,prodajbi_20,prodajbi_21,prodajbi_22
	
	,skrazpiski_1,skrazpiski_2;


	/**
	 * Raw lists that hold the CheckBox views of each group. The order in which initView adds them
	 * is the order in which their tags are written by saveSettings.
	 */
	private final ArrayList chbDostavkiArr = new ArrayList();
	private final ArrayList chbProdajbiArr = new ArrayList();
	private final ArrayList chbSKrazpiskiArr = new ArrayList();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById call reads from it.
		setContentView(R.layout.edit_documents_params_settings);

		// initView must run before loadDocumentCheckerSettings. The load loops walk the lists
		// filled here, and with empty lists no box would be restored.
		initView();		
		
		loadDocumentCheckerSettings();

	}
	
/**
 * Finds every view, appends each document box to its group list and makes this activity the click
 * listener. A click on a single document box reaches onClick but matches none of its branches, so
 * it only toggles that box.
 */
private void initView() {
		
		btnBack = findViewById(R.id.options_back_button);
		
		chbDostavki = findViewById(R.id.document_settings_dostavki);	
		chbProdajbi = findViewById(R.id.document_settings_prodajbi);	
		chbSKrazpiski = findViewById(R.id.document_settings_skrazpiski);
		isPlasiorAllowed = findViewById(R.id.isPlasiorAllowed);
		isSellRepAllowed = findViewById(R.id.isSellRepAllowed);
		isIzpylnitelAllowed = findViewById(R.id.isIzpylnitelAllowed);
		isDeliveryDateAllowed = findViewById(R.id.isDeliveryDateAllowed);
		
		dostavki_1= findViewById(R.id.dostavki_1);
		chbDostavkiArr.add(dostavki_1);

		dostavki_2= findViewById(R.id.dostavki_2);
		chbDostavkiArr.add(dostavki_2);

		dostavki_3= findViewById(R.id.dostavki_3);
		chbDostavkiArr.add(dostavki_3);

		dostavki_4= findViewById(R.id.dostavki_4);
		chbDostavkiArr.add(dostavki_4);

		dostavki_5= findViewById(R.id.dostavki_5);
		chbDostavkiArr.add(dostavki_5);

		dostavki_6= findViewById(R.id.dostavki_6);
		chbDostavkiArr.add(dostavki_6);

		dostavki_7= findViewById(R.id.dostavki_7);
		chbDostavkiArr.add(dostavki_7);
		
		dostavki_8= findViewById(R.id.dostavki_8);
		chbDostavkiArr.add(dostavki_8);
		
		dostavki_9= findViewById(R.id.dostavki_9);
		chbDostavkiArr.add(dostavki_9);

		dostavki_10= findViewById(R.id.dostavki_10);
		chbDostavkiArr.add(dostavki_10);

		dostavki_11= findViewById(R.id.dostavki_11);
		chbDostavkiArr.add(dostavki_11);

		dostavki_12= findViewById(R.id.dostavki_12);
		chbDostavkiArr.add(dostavki_12);

		dostavki_13= findViewById(R.id.dostavki_13);
		chbDostavkiArr.add(dostavki_13);

		dostavki_14= findViewById(R.id.dostavki_14);
		chbDostavkiArr.add(dostavki_14);

		dostavki_15= findViewById(R.id.dostavki_15);
		chbDostavkiArr.add(dostavki_15);
		
		dostavki_16= findViewById(R.id.dostavki_16);
		chbDostavkiArr.add(dostavki_16);
		
		dostavki_17= findViewById(R.id.dostavki_17);
		chbDostavkiArr.add(dostavki_17);
		

		dostavki_18= findViewById(R.id.dostavki_18);
		chbDostavkiArr.add(dostavki_18);

		dostavki_19= findViewById(R.id.dostavki_19);
		chbDostavkiArr.add(dostavki_19);

		dostavki_20= findViewById(R.id.dostavki_20);
		chbDostavkiArr.add(dostavki_20);


		dostavki_21= findViewById(R.id.dostavki_21);
		chbDostavkiArr.add(dostavki_21);
		
		//ДО ТУК СА ВСИЧКИ ДОСТАВНИ ДОКУМЕНТИ
		
		
		prodajbi_1= findViewById(R.id.prodajbi_1);
		chbProdajbiArr.add(prodajbi_1);
		
		
		
		prodajbi_2= findViewById(R.id.prodajbi_2);
		chbProdajbiArr.add(prodajbi_2);
		
		
		

		prodajbi_3= findViewById(R.id.prodajbi_3);
		chbProdajbiArr.add(prodajbi_3);
		
		
		
		prodajbi_4= findViewById(R.id.prodajbi_4);
		chbProdajbiArr.add(prodajbi_4);
		
		
		
		prodajbi_5= findViewById(R.id.prodajbi_5);
		chbProdajbiArr.add(prodajbi_5);
		
		
		
		prodajbi_6= findViewById(R.id.prodajbi_6);
		chbProdajbiArr.add(prodajbi_6);
		
		
		

		prodajbi_7= findViewById(R.id.prodajbi_7);
		chbProdajbiArr.add(prodajbi_7);
		
		prodajbi_8= findViewById(R.id.prodajbi_8);
		chbProdajbiArr.add(prodajbi_8);
		

		prodajbi_9= findViewById(R.id.prodajbi_9);
		chbProdajbiArr.add(prodajbi_9);
		
		
	
		
		prodajbi_10= findViewById(R.id.prodajbi_10);
		chbProdajbiArr.add(prodajbi_10);
		
		

		prodajbi_11= findViewById(R.id.prodajbi_11);
		chbProdajbiArr.add(prodajbi_11);
		
		prodajbi_12= findViewById(R.id.prodajbi_12);
		chbProdajbiArr.add(prodajbi_12);
		

		prodajbi_13= findViewById(R.id.prodajbi_13);
		chbProdajbiArr.add(prodajbi_13);
		

		prodajbi_14= findViewById(R.id.prodajbi_14);
		chbProdajbiArr.add(prodajbi_14);
		

		prodajbi_15= findViewById(R.id.prodajbi_15);
		chbProdajbiArr.add(prodajbi_15);
		

		prodajbi_16= findViewById(R.id.prodajbi_16);
		chbProdajbiArr.add(prodajbi_16);
		

		prodajbi_17= findViewById(R.id.prodajbi_17);
		chbProdajbiArr.add(prodajbi_17);
		
		

		prodajbi_18= findViewById(R.id.prodajbi_18);
		chbProdajbiArr.add(prodajbi_18);

		prodajbi_19= findViewById(R.id.prodajbi_19);
		chbProdajbiArr.add(prodajbi_19);

		prodajbi_20= findViewById(R.id.prodajbi_20);
		chbProdajbiArr.add(prodajbi_20);

		prodajbi_21= findViewById(R.id.prodajbi_21);
		chbProdajbiArr.add(prodajbi_21);
		
		prodajbi_22= findViewById(R.id.prodajbi_22);
		chbProdajbiArr.add(prodajbi_22);
		
		//ДО ТУК СА ВСИЧКИ ПРОДАЖБИ ДОКУМЕНТИ
		
		
		
		
		
		skrazpiski_1= findViewById(R.id.skrazpiski_1);
		chbSKrazpiskiArr.add(skrazpiski_1);
		

		skrazpiski_2= findViewById(R.id.skrazpiski_2);
		chbSKrazpiskiArr.add(skrazpiski_2);
		
	
		
		
		//ДО ТУК СА ВСИЧКИ СКРАЗПИСКИ ДОКУМЕНТИ

		
		btnBack.setOnClickListener(this);
		// Master boxes have no saved state of their own; their clicks are handled in onClick to
		// apply the group-wide change.
		chbDostavki.setOnClickListener(this);
		chbProdajbi.setOnClickListener(this);
		chbSKrazpiski.setOnClickListener(this);
		
		
		dostavki_1.setOnClickListener(this);
		dostavki_2.setOnClickListener(this);
		dostavki_3.setOnClickListener(this);
		dostavki_4.setOnClickListener(this);
		
		dostavki_5.setOnClickListener(this);
		dostavki_6.setOnClickListener(this);
		dostavki_7.setOnClickListener(this);
		dostavki_8.setOnClickListener(this);
		dostavki_9.setOnClickListener(this);
		dostavki_10.setOnClickListener(this);
		dostavki_11.setOnClickListener(this);
		dostavki_12.setOnClickListener(this);
		dostavki_13.setOnClickListener(this);
		dostavki_14.setOnClickListener(this);
		dostavki_15.setOnClickListener(this);
		dostavki_16.setOnClickListener(this);
		dostavki_17.setOnClickListener(this);
		dostavki_18.setOnClickListener(this);
		dostavki_19.setOnClickListener(this);
		dostavki_20.setOnClickListener(this);
		dostavki_21.setOnClickListener(this);
		
		
		//ДО Тук Е до обявяванетоне на всичко на доставни документи 
		
		
		prodajbi_1.setOnClickListener(this);
		prodajbi_2.setOnClickListener(this);
		prodajbi_3.setOnClickListener(this);
		prodajbi_4.setOnClickListener(this);
		prodajbi_5.setOnClickListener(this);
		prodajbi_6.setOnClickListener(this);
		prodajbi_7.setOnClickListener(this);
		prodajbi_9.setOnClickListener(this);
		
		prodajbi_10.setOnClickListener(this);
		prodajbi_11.setOnClickListener(this);
		prodajbi_13.setOnClickListener(this);
		prodajbi_14.setOnClickListener(this);
		prodajbi_15.setOnClickListener(this);
		prodajbi_16.setOnClickListener(this);
		prodajbi_17.setOnClickListener(this);
		prodajbi_18.setOnClickListener(this);
		prodajbi_19.setOnClickListener(this);
		
		prodajbi_20.setOnClickListener(this);
		prodajbi_21.setOnClickListener(this);
		prodajbi_22.setOnClickListener(this);
		
		
		
		//ДО ТУК Е ДО ОБЯВЯВАНЕТО НА ВСИЧКИ ПРОДАЖБИ ДОКУМЕНТИ
		
		
		
		
		skrazpiski_1.setOnClickListener(this);
		skrazpiski_2.setOnClickListener(this);
		

		
	}
	
/**
 * For each saved entry, the nested loop checks every box in the group whose tag equals it. It only
 * ever sets boxes to true and never clears one, so boxes not named keep the state the layout gives
 * them.
 */
private void loadDocumentCheckerSettings() {
		
		String saveDostavki = GlobalSettings.EditDocumentsParamsSettings.getDOSTAVKI();
		String saveProdajbi = GlobalSettings.EditDocumentsParamsSettings.getPRODAJBI();
		String saveSKRazpiskt = GlobalSettings.EditDocumentsParamsSettings.getSKRAZPISKA();
		
		// An empty saved string splits into a single empty entry, so its length is 1, not 0.
		String[] dostavkiArr = saveDostavki.split(",");
		String[] prodajbiArr = saveProdajbi.split(",");
		String[] skrazpiskArr = saveSKRazpiskt.split(",");
		
		// The four flags are copied directly from their stored booleans, independent of the tag
		// lists.
		isPlasiorAllowed.setChecked(GlobalSettings.EditDocumentsParamsSettings.isPlasiorParamAllowed());
		isSellRepAllowed.setChecked(GlobalSettings.EditDocumentsParamsSettings.isSellRepParamAllowed());
		isIzpylnitelAllowed.setChecked(GlobalSettings.EditDocumentsParamsSettings.isIzpylnitelParamAllowed());
		isDeliveryDateAllowed.setChecked(GlobalSettings.EditDocumentsParamsSettings.isDeliveryDateParamAllowed());
		
		
		
		
		for (int i = 0; i < dostavkiArr.length; i++) {
			
			for (int j = 0; j < chbDostavkiArr.size(); j++) {
				CheckBox chbButton = (CheckBox) chbDostavkiArr.get(j);
				// The cast requires each document box's tag to be a String, or the load throws
				// ClassCastException during onCreate.
				String tag = (String) chbButton.getTag();
				

				if (dostavkiArr[i].equals(tag)) {
					
					
					chbButton.setChecked(true);
					
					
				}
			}
			
		
		}
		
		// Only the number of entries is compared, not which ones matched a box. For example, 21
		// saved entries check the delivery master because the list holds 21 boxes.
		if (dostavkiArr.length  == chbDostavkiArr.size()) {
			
			chbDostavki.setChecked(true);
			
		}
		
		for (int i = 0; i < prodajbiArr.length; i++) {
			
			for (int j = 0; j < chbProdajbiArr.size(); j++) {
				
				CheckBox chbButton = (CheckBox) chbProdajbiArr.get(j);
				
				String tag = (String) chbButton.getTag();
				
				if (prodajbiArr[i].equals(tag)) {
					
					chbButton.setChecked(true);
					
				}
			}
			
		}
		   
		   // the saved sales list always carries the extra "350" entry
		   if (prodajbiArr.length  == chbProdajbiArr.size() + 1) {
				
				// saveSettings appends "350" to the sales string. With all 22 sales boxes checked
				// the string has 23 entries, and 23 == 22 + 1 checks the master.
				chbProdajbi.setChecked(true);
				
			}

		
		for (int i = 0; i < skrazpiskArr.length; i++) {
			
			for (int j = 0; j < chbSKrazpiskiArr.size(); j++) {
			
				CheckBox chbButton = (CheckBox) chbSKrazpiskiArr.get(j);
				
				String tag = (String) chbButton.getTag();
				
				if (skrazpiskArr[i].equals(tag)) {
					
					chbButton.setChecked(true);
					
				}
			}
		}
		
		
		// The skrazpiski master is checked only when the saved string has exactly 2 entries,
		// matching the two boxes in that list.
		if (skrazpiskArr.length  == chbSKrazpiskiArr.size()) {
			
			chbSKrazpiski.setChecked(true);
			
		}

		
	}

	/**
	 * Builds one string per group by appending "tag," for each checked box in list order, removes
	 * the final comma, stores all strings and flags, and then persists them.
	 */
	private void saveSettings() {
		

		String saveDostavki = "";
		
		for (int i = 0; i < chbDostavkiArr.size(); i++) {
			
			 CheckBox chbButton = (CheckBox) chbDostavkiArr.get(i);
			 
			 if (chbButton.isChecked()) {
				 
				 // getTag() is joined by string conversion, so no cast is needed here, unlike in
				 // the load.
				 saveDostavki += chbButton.getTag() + ",";
				 
			 }
		}
		
		String saveProdajbi = "";
		for (int i = 0; i < chbProdajbiArr.size(); i++) {
			
			CheckBox chbButton = (CheckBox) chbProdajbiArr.get(i);
			
			if (chbButton.isChecked()) {
				
				saveProdajbi += chbButton.getTag() + ",";
				
			}
		}
		
		// document type 350 is always included in the sales list
		saveProdajbi += "350,";
		
		String saveSKRazpiskt = "";
		
		for (int i = 0; i < chbSKrazpiskiArr.size(); i++) {
			
			CheckBox chbButton = (CheckBox) chbSKrazpiskiArr.get(i);
			
			if (chbButton.isChecked()) {
				
				saveSKRazpiskt += chbButton.getTag() + ",";
				
			}
		}
		
		// Removes the trailing comma. For example, boxes tagged t1 and t2 give "t1,t2," and that
		// becomes "t1,t2". With nothing checked the string stays empty.
		if (saveDostavki.length() > 0) {
			saveDostavki = saveDostavki.substring(0, saveDostavki.length() - 1);
		}
		
		if (saveProdajbi.length() > 0) {
			saveProdajbi = saveProdajbi.substring(0, saveProdajbi.length() - 1);
		}
		
		if (saveSKRazpiskt.length() > 0) {
			saveSKRazpiskt = saveSKRazpiskt.substring(0, saveSKRazpiskt.length() - 1);
		}

		GlobalSettings.EditDocumentsParamsSettings.setDOSTAVKI(saveDostavki);
		
		GlobalSettings.EditDocumentsParamsSettings.setPRODAJBI(saveProdajbi);
		
		GlobalSettings.EditDocumentsParamsSettings.setSKRAZPISKA(saveSKRazpiskt);
		
		GlobalSettings.EditDocumentsParamsSettings.setIsPlasiorParamAllowed(isPlasiorAllowed.isChecked());
		
		GlobalSettings.EditDocumentsParamsSettings.setIsSellRepParamAllowed(isSellRepAllowed.isChecked());
		
		GlobalSettings.EditDocumentsParamsSettings.setIsIzpylnitelParamAllowed(isIzpylnitelAllowed.isChecked());
		
		GlobalSettings.EditDocumentsParamsSettings.setIsDeliveryDateParamAllowed(isDeliveryDateAllowed.isChecked());

		// Called after every setter, so the persisted settings include all seven values set above.
		GlobalSettings.SaveSettings(this);


	}
	
	/**
	 * Handles the back button and the three master boxes. Any other clicked view falls through
	 * without effect.
	 */
	@Override
	public void onClick(View v) {
		
		// Looks up the sales and skrazpiski master views again by id before comparing ids below.
		chbProdajbi = findViewById(R.id.document_settings_prodajbi);   
		chbSKrazpiski = findViewById(R.id.document_settings_skrazpiski);
		
		// If saveSettings throws, finish is skipped and the error message is shown, so the
		// activity stays open.
		if (btnBack.getId() == v.getId()) {
			
			try {

				saveSettings();
				// finish leads to onPause, which calls saveSettings again with the same checkbox
				// states.
				this.finish();
				
			} catch (Exception ex) {
				
				CustomDialogs.showErrorMessage(this, ex.getMessage());
			}

		} else {
			
			// A CheckBox has already toggled by the time its click listener runs, so isChecked
			// gives the new state and the whole group copies it.
			if (v.getId() == chbDostavki.getId()) {
				
				if (chbDostavki.isChecked()) {
					
					for (int i = 0; i < chbDostavkiArr.size(); i++) {
						CheckBox chbButton = (CheckBox) chbDostavkiArr.get(i);
						chbButton.setChecked(true);
					}
				} else {
					for (int i = 0; i < chbDostavkiArr.size(); i++) 
					{
						CheckBox chbButton = (CheckBox) chbDostavkiArr.get(i);
						chbButton.setChecked(false);
					}
				}
			} 
			 else if (v.getId() == chbProdajbi.getId()) {
				
				if (chbProdajbi.isChecked()) {
					
					for (int i = 0; i < chbProdajbiArr.size(); i++) {
						CheckBox chbButton = (CheckBox) chbProdajbiArr.get(i);
						chbButton.setChecked(true);
					}
				} else {
					for (int i = 0; i < chbProdajbiArr.size(); i++) 
					{
						CheckBox chbButton = (CheckBox) chbProdajbiArr.get(i);
						chbButton.setChecked(false);
					}
				}
			}
			
			else if (v.getId() == chbSKrazpiski.getId()) {
				
				if (chbSKrazpiski.isChecked()) {
					
					for (int i = 0; i < chbSKrazpiskiArr.size(); i++) {
						CheckBox chbButton = (CheckBox) chbSKrazpiskiArr.get(i);
						chbButton.setChecked(true);
					}
				} else {
					for (int i = 0; i < chbSKrazpiskiArr.size(); i++) 
					{
						CheckBox chbButton = (CheckBox) chbSKrazpiskiArr.get(i);
						chbButton.setChecked(false);
					}
				}
			}
		}
		
	}


	/**
	 * Saving here persists changes even when the activity is left without the back button. Unlike
	 * the back path, this call is not wrapped in a try, so a failure in saveSettings is not caught
	 * here.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		saveSettings();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		

	}
	
	/**
	 * Maps 1 to the location radio id and 2 to the barcode radio id. Any other value, including 0
	 * or a negative value, falls through to the name radio id.
	 */
	private int getorderByRadioId(int intForder) {
		
		switch(intForder) {
		case 1:
				
				return R.id.orderByLocation;
		case 2:
				return R.id.orderByBarcode;
				
		}
		
		return R.id.orderByName;
		
	}


	
}
