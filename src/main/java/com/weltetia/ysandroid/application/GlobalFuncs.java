/*
 * Static helpers used across the app: quantity and money formatting, parsing and rounding, soft
 * keyboard control, barcode parsing, network and IP checks, clickable text, a permission check and
 * double-click prevention. Barcodes are parsed in two ways. ParseBarcode reads an optional
 * "qty*code" form. getComplexBarcode cuts fields out of a code by the positions of letters in a
 * mask. The only outside state read is the app's currency info and application context.
 */
package com.weltetia.ysandroid.application;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.YsMobileApp;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalFuncs
{
    /**
     * "0.###" shows at most three decimals and drops trailing zeros, so (2.5, "kg") gives "2.5
     * kg". The default locale decides the separator.
     */
    public static String formatQuantity(double pQuantity, String pAddition)
    {
        return new DecimalFormat("0.###").format(pQuantity) + " " + pAddition;
    }

    /**
     * Always three decimals, so 2.5 gives "2.500".
     */
    public static String formatQuantity(double pQuantity)
    {
        return new DecimalFormat("0.000").format(pQuantity);
    }

    public static String getSumBasicFormat(double pSum)
    {
        // The currency sign is appended with no space, e.g. "12.50" followed by the sign.
        return getSumShort(pSum) + GlobalSettings.ysApp.getValutaInfo().Sign;
    }

    public static String getSumShort(double pSum)
    {
        // String.format without a locale uses the default one, so the decimal separator may be a
        // comma.
        return String.format("%.2f", pSum).trim();
    }

    /**
     * Function to round a double value to specified number of decimal
     * positions
     * @param pValue param to be rounded
     * @param pPlaces number of decimal places
     * @return the rounded value
     */
    public static double round(double pValue, int pPlaces)
    {
        if (pPlaces < 0)
            throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, pPlaces);

        pValue = pValue * factor;

        // Math.round rounds half up. Example: round(2.3456, 3) gives 2345.6, then 2346, then
        // 2.346.
        long tmp = Math.round(pValue);

        return (double) tmp / factor;
    }

    public static void showKeyboard(Context pContext)
    {
        // With a hardware keyboard present, no soft keyboard is requested.
        if (isHardwareKeyboardAvailable(pContext))
            return;
        else
        {
            // The context is cast to Activity below, so callers must pass an Activity.
            InputMethodManager imm = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Shown for the activity's focused view, so a keyboard already showing stays up.
            imm.showSoftInput(((Activity) pContext).getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }
    
    /**
     * Hides the keyboard through the view's window token, then through the Activity-level path;
     * pContext must be an Activity for that last call.
     */
    public static void hideKeyboard(View pView, Context pContext)
    {
        InputMethodManager imm = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
        hideKeyboard(pContext);
    }

    public static void hideKeyboard(Context pContext)
    {
        final Activity activity = (Activity)pContext;

        // Marks the window's soft input as hidden so the keyboard does not reappear when the
        // window regains focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        InputMethodManager imm = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }
    
    /**
     * Each mask letter marks where its field sits in the barcode: B code, Q quantity, L lot, E and
     * K expiry, M and O best-before. A field spans from the first to the last occurrence of its
     * letter. Example: mask "BBBBBBBQQQQQ" on "291234500125" gives code "2912345" and quantity
     * "00125", which is 0.125 when not in kg.
     */
    public static BarcodeData getComplexBarcode(String pBarcode, String pMask, boolean pQuantityIsKg) throws Exception
    {
    	String barcode = "";
    	String lot = "";
    	double qty = 1;
    	Date expDate = null;
    	Date bestBefore = null;

        // An empty barcode, an empty mask, or a mask without B throws with a localized message.
        if (pBarcode.isEmpty())
        	throw new Exception(String.format(YsMobileApp.getResString(R.string.err_invalid_barcode), pBarcode));
        else if (pMask.isEmpty())
        	throw new Exception(String.format(YsMobileApp.getResString(R.string.err_invalid_barcode_mask_1), pMask));
        else if (!pMask.contains("B"))
        {
        	throw new Exception(String.format(YsMobileApp.getResString(R.string.err_invalid_barcode_mask_2), pMask));
        }   
        else
        {
        	try
            {
		        int bcodeMaskPosMin = 0;
		        int bcodeMaskPosMax = 0;
		        
		        // Бараекод
		        bcodeMaskPosMin = pMask.indexOf("B");
		        bcodeMaskPosMax = pMask.lastIndexOf("B");
		        
		        // A field is read only when its letter occurs at least twice, so one-character
		        // fields are skipped.
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        	barcode = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		        // Количество
		        bcodeMaskPosMin = pMask.indexOf("Q");
		        bcodeMaskPosMax = pMask.lastIndexOf("Q");
		        
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        {
		        	// A failed parse or an out-of-range substring jumps to the outer catch. Later
		        	// fields then keep their defaults.
		        	qty = Double.parseDouble(pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1));
		        
		        	// When the quantity is not in kg, the digits are divided by 1000.
		        	if (!pQuantityIsKg)
		        	    qty = qty / 1000;
		        }
		        
		        // Производител
		        bcodeMaskPosMin = pMask.indexOf("P");
		        bcodeMaskPosMax = pMask.lastIndexOf("P");
		
		        // Лот номер
		        bcodeMaskPosMin = pMask.indexOf("L");
		        bcodeMaskPosMax = pMask.lastIndexOf("L");
		        
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        	lot = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		        SimpleDateFormat format = null;
		        String dateString = "";
		
		        // Годен до дата
		        bcodeMaskPosMin = pMask.indexOf("E");
		        bcodeMaskPosMax = pMask.lastIndexOf("E");
		        
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        {
		        	dateString = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		        	// An unparseable date leaves the field null instead of failing the whole
		        	// barcode.
		        	format = new SimpleDateFormat("yyMMdd");
		            try
		            {
		            	expDate = format.parse(dateString);
		            }
		            catch (ParseException e) 
		            {
		                expDate = null;
		            }
		        }
		
		        // Дата на производство
		        bcodeMaskPosMin = pMask.indexOf("K");
		        bcodeMaskPosMax = pMask.lastIndexOf("K");
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        {
		            dateString = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		            // K also writes expDate in ddMMyy, so when a mask has both E and K, the K
		            // value is the one kept.
		            format = new SimpleDateFormat("ddMMyy");
		            try
		            {
		            	expDate = format.parse(dateString);
		            }
		            catch (ParseException e) 
		            {
		            	expDate = null;
		            }
		        }
		
		        // Преди дата
		        bcodeMaskPosMin = pMask.indexOf("M");
		        bcodeMaskPosMax = pMask.lastIndexOf("M");
		        
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        {
		        	dateString = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		        	format = new SimpleDateFormat("yyMMdd");
		            try
		            {
		            	bestBefore = format.parse(dateString);
		            }
		            catch (ParseException e) 
		            {
		            	bestBefore = null;
		            }
		        }
		        
		        // Отворен до дата
		        bcodeMaskPosMin = pMask.indexOf("O");
		        bcodeMaskPosMax = pMask.lastIndexOf("O");
		        
		        if ((bcodeMaskPosMax > 0) && (bcodeMaskPosMax > bcodeMaskPosMin))
		        {
		        	dateString = pBarcode.substring(bcodeMaskPosMin, bcodeMaskPosMax + 1);
		
		        	// O writes bestBefore in ddMMyy, so it replaces any value M set.
		        	format = new SimpleDateFormat("ddMMyy");
		            try
		            {
		            	bestBefore = format.parse(dateString);
		            }
		            catch (ParseException e) 
		            {
		            	bestBefore = null;
		            }
		        } 
            }
            catch (Exception ex)
            {
            	Log.e("ERROR", ex.getMessage());
            }
        }

        // The mask is passed through with the parsed fields. Without a B run the code is empty and
        // the quantity is 1.
        return new BarcodeData(barcode, pMask, qty, lot, expDate, bestBefore);
    }
    
    /**
     * Checks if network connection is available.
     * @param pContext context in which the function is called
     * @return true if there is an active network connection or
     * false if there isn't
     */
    public static boolean isNetworkConnectionAvailable(Context pContext)
    {
    	// Shows the error toast by default.
    	return isNetworkConnectionAvailable(pContext, true);
    }
    
    /**
     * Checks if network connection is available.
     * @param pContext context in which the function is called
     * @param pShowError flag indicating if error message must be shown in case
     * connection error occurs. true - show error, false - don't show error
     * @return true if there is an active network connection or
     * false if there isn't
     */
    public static boolean isNetworkConnectionAvailable(Context pContext, boolean pShowError)
    {
    	boolean result = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        result = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        if (!result && pShowError)
        {
            Toast.makeText(pContext,
                    pContext.getString(R.string.network_connection_error),
                    Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    private static boolean isHardwareKeyboardAvailable(Context pContext)
    {
        // Any keyboard type other than "no keys" means a hardware keyboard is present
        return pContext.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * Accepts a comma as the decimal separator, so "1,5" gives 1.5. Empty or unparseable text
     * gives 0.
     */
    public static double parseQuantity(String pQuantity)
    {
        double quantity = 0;

        if (!pQuantity.equals(""))
        {
            try
            {
                quantity = Double.parseDouble(pQuantity.replace(',', '.'));
            }
            catch (Exception e)
            {
                quantity = 0;
            }
        }

        return quantity;
    }
    
    public static int boolToInt(boolean pValue)
    {
    	return pValue ? 1 : 0;
    }
    
    /**
     * Reads "qty*code", where a leading '-' negates the quantity. "-3*12345" gives code "12345"
     * and quantity -3. Without '*', or with '*' first, the quantity is 1 and the whole rest is the
     * code. Null or empty input gives null.
     */
    public static BarcodeData ParseBarcode(String pBarcode)
    {
        if ((pBarcode == null) || (pBarcode.equals("")))
            return null;

        boolean negativeValue = pBarcode.startsWith("-");

        if (negativeValue)
            pBarcode = pBarcode.substring(1); // remove '-'

        int p = pBarcode.indexOf("*");
        double bcodeQty = 1;

        if (p > 0)
        {
            String bcodeQtyStr = pBarcode.substring(0, p);

            // An unparseable prefix keeps the quantity at 1, but the prefix is still cut from the
            // code.
            try
            {
                bcodeQty = Double.parseDouble(bcodeQtyStr);
            }
            catch (Exception e)
            {
            }

            pBarcode = pBarcode.substring(p + 1);
        }

        return new BarcodeData(pBarcode, "", negativeValue ? bcodeQty * -1 : bcodeQty);
    }
    
    /**
     * Turns the text view's current text into one link coloured ys_accept. Set the text before
     * calling, because the span covers only the text present now.
     */
    public static void setTextAsLink(final Context pContext, TextView pTextView, final ICallBack_Object<View> pOnClickAction)
    {

        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View textView)
            {
                if (pOnClickAction != null)
                    pOnClickAction.CallMe(textView);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                super.updateDrawState(ds);

                ds.setColor(pContext.getResources().getColor(R.color.ys_accept));
            }
        };

        SpannableString spannableString = new SpannableString(pTextView.getText());

        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        pTextView.setText(spannableString);
        // LinkMovementMethod is what delivers touches to the span, and the transparent highlight
        // removes the press tint.
        pTextView.setMovementMethod(LinkMovementMethod.getInstance());
        pTextView.setHighlightColor(Color.TRANSPARENT);
    }
    
    /**
     * A prefix test only: "10.", "172." with any second octet, and "192.168.". The length checks
     * keep each substring in range.
     */
    public static Boolean isPrivateNetworkAddress(String pIP)
    {
        if (pIP.trim().length() > 3)
        {
            if (pIP.substring(0, 3).compareTo("10.") == 0)
                return true;
        }

        if (pIP.trim().length() > 4)
        {
            if (pIP.substring(0, 4).compareTo("172.") == 0)
                return true;
        }

        if (pIP.trim().length() > 8)
        {
            if (pIP.substring(0, 8).compareTo("192.168.") == 0)
                return true;
        }

        return false;
    }
    
    /*
    * Check if version is greater then Marshmallow, check if permission is granted or not.
    */
    private static boolean isPermissionGranted(String pPermission)
    {
        // Below API 23 it returns true. From API 23 up it checks by target SDK, and a failed
        // package lookup also returns true.
        int targetSdkVersion = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                targetSdkVersion = YsMobileApp.getContext().getPackageManager().getPackageInfo(YsMobileApp.getContext().getPackageName(), 0).applicationInfo.targetSdkVersion;
                if(targetSdkVersion >= Build.VERSION_CODES.M)
                    return (YsMobileApp.getContext().checkSelfPermission(pPermission) == PackageManager.PERMISSION_GRANTED);
                else
                    return (PermissionChecker.checkSelfPermission(YsMobileApp.getContext(), pPermission) == PackageManager.PERMISSION_GRANTED);
            }
            catch (PackageManager.NameNotFoundException e )
            {
                e.printStackTrace();
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Disable widgets for double click avoiding
     * @param pWidget disabled widget
     * @param pDelay time to defer the task execution
     */
    public static void preventDoubleClick(View pWidget, int pDelay)
    {
        // Disables the widget and re-enables it after pDelay ms; a pDelay of 0 means 500 ms.
        pWidget.setEnabled(false);
        pWidget.postDelayed(() -> pWidget.setEnabled(true), (pDelay == 0) ? 500 : pDelay);
    }

    public static boolean containsIPAddress(String pTest)
    {
        String regexForIP = "^(?=.*[^.]$)((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.?){4}.*";
		Pattern pattern = Pattern.compile(regexForIP);
		
		Matcher matcher = pattern.matcher(pTest);
		
		return matcher.matches();
    }
}
