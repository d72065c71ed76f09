/*
 * Turns the app's data needs into JSON requests sent through GlobalSettings.ysApp.Server() and
 * parses the JSON replies into model objects, cursors or raw strings. Almost every call attaches
 * the validation token from getValidateData(), which logIn's caller and
 * changeDbPathInValidateString keep current. Stock groups and clients are mirrored in
 * LocalDatabase: the server is asked only for rows newer than stored row versions, and the
 * returned rows plus the new versions are written back locally. Sales calls read the open table
 * and bill from SellData.getTableInfo(), so a table must be selected before they run. Methods
 * report failure in different ways: some throw, some return the error text, and some put it in a
 * result object.
 */
package com.weltetia.ysandroid;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.BankAccountsData;
import com.weltetia.ysandroid.application.models.BankAccountsReturnData;
import com.weltetia.ysandroid.application.models.BasicValidationReturnData;
import com.weltetia.ysandroid.application.models.BillsAccountsData;
import com.weltetia.ysandroid.application.models.CheckRegistrationData;
import com.weltetia.ysandroid.application.models.CheckRegistrationReturnData;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.CommentsReturnData;
import com.weltetia.ysandroid.application.models.CursorReturnData;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.GroupsReturnData;
import com.weltetia.ysandroid.application.models.LogInData;
import com.weltetia.ysandroid.application.models.OrderDeliveryInfo;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.application.models.RegistrationScheme;
import com.weltetia.ysandroid.application.models.SalesRep;
import com.weltetia.ysandroid.application.models.SaloonsReturnData;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.application.models.SellBuffReturnData;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.application.models.TablesReturnData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.data_types.global.WorkDatabase;
import com.weltetia.ysandroid.data_types.module_revision.RevisionData;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockListEntry;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.PageData;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.brak.classes.StockBrakInfo;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.edit_documents_module.classes.plasiorReturnData;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.ViaVivaWalletRequest;
import com.weltetia.ysandroid.modules.sale.common.dynamicGroupsNstocks;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;
import com.weltetia.ysandroid.modules.sale.data.TableRefreshData;
import com.weltetia.ysandroid.modules.sale.models.SellFinishReturnData;
import com.weltetia.ysandroid.settings.work_place;
import com.weltetia.ysandroid.types.JSONModelBindings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only GetProxy creates instances, so the app shares one proxy. The class keeps a context for
 * messages and toasts, plus a few fields that getOrderMonitorDataAllInOne rebuilds on every call.
 */
public class MethodProxy{
	/**
	 * The shared instance. It stays null until the first GetProxy call and becomes null again
	 * after ResetProxy.
	 */
	private static MethodProxy connectionProxy;
	private static final Object proxyLockObject = new Object();

	/**
	 * Connectivity is checked on every call, before the cached instance is looked at, so a caller
	 * never gets a proxy while offline, even when one already exists. The first successful call
	 * builds the instance from the application's base context.
	 */
	public static MethodProxy GetProxy() throws Exception
	{
		if (!GlobalFuncs.isNetworkConnectionAvailable(GlobalSettings.ysApp.getBaseContext(), false))
			throw new Exception(GlobalSettings.ysApp.getBaseContext().getString(R.string.network_connection_error));

		if (connectionProxy == null)
			connectionProxy = new MethodProxy(GlobalSettings.ysApp.getBaseContext());

		return connectionProxy;
	}

	/**
	 * Drops the shared instance, so the next GetProxy call builds a new one. Nothing else is
	 * cleared, because all server and session state lives in GlobalSettings.
	 */
	public static void ResetProxy()
	{
		connectionProxy = null;
	}

	/**
	 * Used for context.getString messages and for toasts posted to the main looper. It is the
	 * application's base context captured in GetProxy, not an activity.
	 */
	private final Context context;
	/**
	 * These three fields and the two below exist only for getOrderMonitorDataAllInOne. They are
	 * nulled and rebuilt at the start of each call, so their values never carry from one request
	 * to the next.
	 */
	private JSONArray rDatagetOrderMonitorDataAllInOne;
	private JSONObject paramssgetOrderMonitorDataAllInOne;
	private JSONObject statusgetOrderMonitorDataAllInOne;
	private JSONArray users;
	private JSONArray workPlaces;
	private MethodProxy(Context context)
	{
		this.context = context;
	}

	/**
	 * Normalises a value read with JSONObject.getString. A JSON null reads back as the text
	 * "null", so both Java null and that text become "". Callers can then test for "no error" with
	 * isEmpty or compareTo("").
	 */
	private String checkString(String ret)
	{
		if (ret == null || ret.compareTo("null") == 0)
			ret = "";

		return ret;
	}

	/**
	 * Static copy of checkString, so code without a proxy instance can apply the same null and
	 * "null" to "" rule.
	 */
	public static String checkStringGlobal(String ret)
	{
		if (ret == null || ret.compareTo("null") == 0)
			ret = "";

		return ret;
	}

	/**
	 * Sends an Echo request with Message "Test" and returns "" when the reply's Message contains
	 * that word; otherwise it returns the echoed text. When keepCurrentServer is false, the Server
	 * is first pointed at the backup or the primary address, and the previous URI is put back on
	 * both the success path and the failure path.
	 */
	public String testServerConnection(Boolean useBackup, Boolean keepCurrentServer) throws Exception {
		//for connection check
		String prevServer = "";
		String ms;

		JSONObject params = new JSONObject();

		// prevServer is filled only when the server will be switched. With keepCurrentServer true
		// it stays "" and is never used for a restore.
		if (!keepCurrentServer)
			prevServer = GlobalSettings.ysApp.Server().GetUri();

		try {
			if (!keepCurrentServer){
				// useBackup picks the backup IP and port. Otherwise the primary settings are used.
				// The two branches pass different flags as the third argument of ChangeSettings.
				if (useBackup)
					GlobalSettings.ysApp.Server()
									.ChangeSettings(GlobalSettings.ServerSettings.getIpAddressBackup(), GlobalSettings.ServerSettings.getPortBackup(), false);
				else
					GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddress(), GlobalSettings.ServerSettings.getPort(), true);
			}

			params.put("Message", "Test");

			ms = GlobalSettings.ysApp.Server().postDataToServer("Echo", params).trim();				
			JSONObject oj = new JSONObject(ms);	
			ms = checkString(oj.getString("Message"));

			// The previous URI is put back before the echo is judged, so later calls go to the
			// earlier server whether or not the test matched.
			if (!keepCurrentServer){
				GlobalSettings.ysApp.Server().SetUri(prevServer);
			}

			// contains rather than equals, so a reply such as "Test OK" still counts as a working
			// connection and returns "".
			if (ms.contains("Test")){
				return "";
			}
			else
				return ms;
		}
		catch(Exception e){
			// The previous URI is also put back when the request or parsing fails. The rethrow
			// keeps only the message, so the original exception type and stack trace are lost to
			// callers.
			if (!keepCurrentServer)
				GlobalSettings.ysApp.Server().SetUri(prevServer);

			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Asks the current server to test the connection to the database at ip/dbPath and returns the
	 * reply's Value flag. Any failure becomes a single fixed message: a network error, a non-JSON
	 * reply or a missing Value. The detail is not passed on.
	 */
	public Boolean testDatabaseConnection(String ip, String dbPath) throws Exception {
		JSONObject params = new JSONObject();

		try {
			params.put("server", ip);
			params.put("database", dbPath);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("TestDBConnection", params).trim();
			JSONObject oj = new JSONObject(ms);
			return oj.getBoolean("Value");
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.conn_DB_failed));
		}
	}

	/**
	 * Lists the work databases the server reports for the login database at ip/dbPath. An empty
	 * dbPath returns an empty list without any request. fromLocalSettings sends the request to the
	 * backup server settings and false sends it to the primary. The URI in use before the call is
	 * restored on every path.
	 */
	public ArrayList<WorkDatabase> getWorkDatabases(String ip, String dbPath, boolean fromLocalSettings) throws Exception {
		String prevServer, ms;

		ArrayList<WorkDatabase> arr = new ArrayList<>();

		if (dbPath.isEmpty()){
			return arr;
		}

		JSONObject object = new JSONObject();
		prevServer = GlobalSettings.ysApp.Server().GetUri();

		try{
			object.put("server", ip);
			object.put("databaseName", dbPath);


			if (fromLocalSettings)
				GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddressBackup(), GlobalSettings.ServerSettings.getPortBackup(), false);
			else
				GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddress(), GlobalSettings.ServerSettings.getPort(), true);

			ms = GlobalSettings.ysApp.Server().postDataToServer("GetWorkDatabases", object).trim();
			JSONObject oj = new JSONObject(ms);

			// A non-empty "error" aborts the call. The catch below still restores the previous URI
			// before rethrowing the message.
			String err = checkString(oj.getString("error"));
			if (!err.isEmpty()){
				throw new Exception(err);
			}

			JSONArray ja = new JSONArray(checkString(oj.getString("workDatabases")));
			if (ja.length() != 0){
				for (int i = 0; i < ja.length(); i++) {
					// Each element is read as text and parsed again. This works whether the server
					// sends nested objects or JSON-encoded strings, and each one becomes a
					// WorkDatabase of code, name and path.
					JSONObject jo = new JSONObject(ja.getString(i));
					arr.add(new WorkDatabase(jo.getInt("code"), jo.getString("name"), jo.getString("path")));
				}
			}

			GlobalSettings.ysApp.Server().SetUri(prevServer);
			return arr;
		}
		catch (Exception ex){
			GlobalSettings.ysApp.Server().SetUri(prevServer);
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Sends a login payload built from the backup database and backup login settings, together
	 * with the current token, to changeDpPathAndroid. The validate_data in the reply then replaces
	 * the stored token. Returns "" on success and the exception message on any failure, so callers
	 * test the string instead of catching.
	 */
	public String changeDbPathInValidateString()
	{
		JSONObject params = new JSONObject();
		JSONObject changeDbBackupParams = new JSONObject();
		BasicValidationReturnData bvrd;

		try {
			LogInData data = new LogInData("", GlobalSettings.DBSettings.getIpAddressBackup(), GlobalSettings.DBSettings.getDbPathBackup(),
					"", "", GlobalSettings.LoginSettings.getIpAddressBackup(), GlobalSettings.LoginSettings.getDbPathBackup());

			// The payload keys are the same as in logIn. Here client code, user name and password
			// come from the LogInData built above with empty values.
			changeDbBackupParams.put("client_code", data.getClient_code());
			changeDbBackupParams.put("server", data.getServer());
			changeDbBackupParams.put("database_path", data.getDatabase_path());
			changeDbBackupParams.put("user_name", data.getUser_name());
			changeDbBackupParams.put("password", data.getPassword());
			changeDbBackupParams.put("pc_name", GlobalSettings.ysApp.getDeviceSerial());
			changeDbBackupParams.put("deviceName", GlobalSettings.ysApp.getDeviceSerial());
			changeDbBackupParams.put("login_ip", data.getLogin_ip());
			changeDbBackupParams.put("login_path", data.getLogin_path());

			// db_code follows which server is connected: the value 1 uses the primary database
			// code, and any other value uses the backup code. logIn below applies the same rule.
			if (YsMobileApp.connectedServer == 1){
				changeDbBackupParams.put("db_code", GlobalSettings.DBSettings.getDbCode());
			}
			else{
				changeDbBackupParams.put("db_code", GlobalSettings.DBSettings.getDbCodeBackup());
			}

			params.put("login_b_data",  changeDbBackupParams);
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("changeDpPathAndroid", params).trim();
			JSONObject oj = new JSONObject(ms);

			bvrd = new BasicValidationReturnData(checkString(oj.getString("validate_data")),
												 checkString(oj.getString("error")),
												 checkString(oj.getString("original_exception")),
												 oj.getJSONObject("valutasInfo"));

			// From here on, every request in this class sends the new token, because all of them
			// read getValidateData() at call time.
			GlobalSettings.ysApp.setValidateData(bvrd.getValidate_data());
		}
		catch(Exception e){
			return e.getMessage();
		}

		return "";
	}

	/**
	 * Checks its preconditions before any network work: both arguments must be non-null
	 * (NullPointerException), and the primary server address, login path and work database path
	 * must be non-empty (IllegalArgumentException). Inside the try, every failure is rethrown as a
	 * plain Exception carrying only its message.
	 */
	public BasicValidationReturnData logIn(CheckRegistrationData regData, LogInData data) throws Exception 
	{
		Objects.requireNonNull(regData, "LogIn() --> regData is null");
		Objects.requireNonNull(data, "LogIn() --> data is null");

		if (GlobalSettings.ServerSettings.getIpAddress().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_server_address_na));
		}

		if (data.getLogin_path().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_login_database_na));
		}

		if (data.getDatabase_path().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_work_database_na));
		}

		JSONObject params = new JSONObject();
		BasicValidationReturnData vr = null;
		try {
			params.put("client_code", data.getClient_code());
			params.put("server", data.getServer());
			params.put("database_path", data.getDatabase_path());
			params.put("user_name", data.getUser_name());
			params.put("password", data.getPassword());
			// pc_name and deviceName both carry the device serial, not the PC name used by the
			// sales calls.
			params.put("pc_name", GlobalSettings.ysApp.getDeviceSerial());
			params.put("deviceName", GlobalSettings.ysApp.getDeviceSerial());
			params.put("login_ip", data.getLogin_ip());
			params.put("login_path", data.getLogin_path());

			if (YsMobileApp.connectedServer == 1){
				params.put("db_code", GlobalSettings.DBSettings.getDbCode());
			}
			else{
				params.put("db_code", GlobalSettings.DBSettings.getDbCodeBackup());
			}

			String ms  =  GlobalSettings.ysApp.Server().postDataToServer("loginAndroid", params).trim();
			JSONObject oj = new JSONObject(ms);

			vr = new BasicValidationReturnData(checkString(oj.getString("validate_data")),
											   checkString(oj.getString("error")),
											   checkString(oj.getString("original_exception")),
											   oj.getJSONObject("valutasInfo"));

			// An empty error means success. The result carries the new validate_data and the
			// currency info from valutasInfo.
			if (vr.getError().isEmpty())
				return vr;

			// Two exact server error texts for an unregistered device are replaced by one message.
			// Any other server error is thrown with the server's own text.
			if (vr.getError().compareTo(context.getString(R.string.const_unregistered_device_err1)) == 0 ||
				vr.getError().compareTo(context.getString(R.string.const_unregistered_device_err2)) == 0){
				throw new Exception(context.getString(R.string.err_device_not_registered));
			}

			throw new Exception(vr.getError());
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Posts an empty body and reads two flags that tell whether restaurant mode and raznos mode
	 * are allowed. A missing flag throws JSONException, which is rethrown as a plain Exception.
	 */
	public ProxyReturnData<RegistrationScheme> getRegistrationScheme() throws Exception 
	{
		JSONObject params = new JSONObject();

		try 
		{
			String ms = GlobalSettings.ysApp.Server().postDataToServer("getRegistrationScheme", params).trim();
			JSONObject oj = new JSONObject(ms);

			boolean allowRestaurant = oj.getBoolean("allow_android_restorant");
			boolean allowRaznos = oj.getBoolean("allow_android_raznos");

			return new ProxyReturnData<>(new RegistrationScheme(allowRestaurant, allowRaznos));
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Loads the saloons of the current sub. A server error is returned inside SaloonsReturnData
	 * with a null list instead of being thrown. Data arrives as JSON text, and each saloon, with
	 * its tables, is built by getListFromJsonSaloons.
	 */
	public SaloonsReturnData saloons() throws Exception 
	{
		JSONObject params = new JSONObject();

		try {
			
			params.put("subId", GlobalSettings.ysApp.getSubId());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("Saloons", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") != 0)
				return new SaloonsReturnData(null, err);
			else
			{
				JSONArray jArr = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<id_name_pair> arr = getListFromJsonSaloons(jArr);
				return new SaloonsReturnData(arr, err);
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Reports a fiscal receipt number and sum for a document and account. Both branches return the
	 * checked Error text, so the result is "" on success or the server's error. Transport and
	 * parse failures throw.
	 */
	public String SetFiskalDocStatus0(long docId, int accountId, int kasadescrId, String fiscalBonNumber, String fiscalSum) throws Exception {
		JSONObject params = new JSONObject();

		try {

			params.put("doc_id", docId);
			params.put("account_id", accountId);
			params.put("kasadescr_id", kasadescrId);
			params.put("fiscal_bon_number", fiscalBonNumber);
			params.put("fiscal_sum", fiscalSum);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("cart/fiskal-doc-set-status-0", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0) {
				return err;
			}
			else
				return err;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * The reply is a bare integer, not JSON. Any other text makes parseInt throw, and that is
	 * rethrown with its message. The token passed in is used, not the stored one.
	 */
	public int getLoggedInUserId(String validationString) throws Exception{
		JSONObject params = new JSONObject();

		try {
			params.put("validate", validationString);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetUserId", params).trim();
			return Integer.parseInt(ms);
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Syncs stocks and groups for the server's active groups and returns the number of rows
	 * received. With no active groups nothing is requested and 0 is returned. The -1 arguments
	 * mean "use the locally stored row versions" (see the version rule below).
	 */
	public int getStocksAndGroups () throws Exception
	{
		ArrayList<Integer> activeGroups = getActiveGroups();
		if (activeGroups.size() > 0){
			return getStocksAndGroupsSynchronizedWithServer(activeGroups,  -1, -1, -1);
		}

		return 0;
	}


	/**
	 * Requests the given groups from the server in batches of three, gathers every returned row,
	 * saves them all in one LocalDatabase call and then moves the stored row versions forward.
	 * Example: 7 group ids are sent as [g0,g1,g2], [g3,g4,g5] and [g6], and the return value is
	 * the sum of the three data array lengths.
	 */
	public int getStocksAndGroupsSynchronizedWithServer(ArrayList<Integer> groupsId, int groupsLastRowVersion, int stocksLastRowVersion, int picsLastRowVersion) throws Exception {
		boolean fetchStocks = GlobalSettings.RestaurantGeneralSettings.isGoodsShowQuantity();
		int totalRecords = 0;
		int newGroupsLastRowVersion = 0;
		int newStocksLastRowVersion = 0;
		int newPicsLastRowVersion = 0;
		ArrayList<Integer> subArray = new ArrayList<>();
		// Row versions stored locally by earlier syncs. When nothing is stored yet, zeros are
		// used, so the server sends everything.
		LocalDatabase.GroupsStocksPicsData lastRowsVersionsGSP = LocalDatabase.GetGroupsStocksPicsLastRowVersion();

		if(lastRowsVersionsGSP == null)
			lastRowsVersionsGSP = new LocalDatabase.GroupsStocksPicsData(0, 0, 0);


		ArrayList<JSONObject> dataForLocalSave = new ArrayList<>();

		// A batch is sent when it reaches three ids or when the last id is reached. A batch that
		// is already full is replaced by a new list holding the current id. For 4 ids, i=2 sends
		// [g0,g1,g2], and i=3 starts and sends [g3].
		for (int i = 0; i < groupsId.size(); i++){

			if(subArray.size() < 3)
				subArray.add(groupsId.get(i));
			else {
				subArray = new ArrayList<>();
				subArray.add(groupsId.get(i));
			}

			if (subArray.size() == 3 || i == groupsId.size() - 1){

				// Version rule per kind: an argument of exactly 0 is sent as 0, which asks for a
				// full download. Any other value, including -1 or a positive number, is replaced
				// by the locally stored version. So getStocksAndGroups (-1) and groupsFromServerDb
				// (0 or the stored value) only choose between "full" and "since the stored
				// version".
				JSONModelBindings.GoodsGroupsSerializeModel params = new JSONModelBindings.GoodsGroupsSerializeModel(
						subArray,
						groupsLastRowVersion > -1 && groupsLastRowVersion == 0 ?  groupsLastRowVersion : lastRowsVersionsGSP.groupsLastRowVersion,
						stocksLastRowVersion > -1 && stocksLastRowVersion == 0 ?  stocksLastRowVersion : lastRowsVersionsGSP.stocksLastRowVersion,
						picsLastRowVersion > -1 && picsLastRowVersion == 0 ?  picsLastRowVersion : lastRowsVersionsGSP.picsLastRowVersion,
						300,
						300,
						GlobalSettings.ysApp.getSubId(),
						GlobalSettings.ysApp.getValidateData(),
						fetchStocks
				);

				// Built with the jsoniter model and serialized to a string, then sent through the
				// postDataToServer overload that takes a ready JSON string.
				String serializedJson = JsonStream.serialize(params);

				String ms = GlobalSettings.ysApp.Server().postDataToServer("Groups", serializedJson).trim();

				JSONObject jsonObject = new JSONObject(ms);

				// A non-empty Error aborts the whole sync. Rows from earlier batches are dropped
				// too, because nothing is written locally until the loop ends.
				if (jsonObject.has("Error") && jsonObject.getString("Error").length() != 0) {
					throw new Exception(jsonObject.getString("Error"));
				}

				// These are overwritten by each batch, so the versions from the last batch are the
				// ones compared and stored below.
				newGroupsLastRowVersion = jsonObject.getInt("groupsLastRowVersion");
				newStocksLastRowVersion = jsonObject.getInt("stocksLastRowVersion");
				newPicsLastRowVersion = jsonObject.getInt("picsLastRowVersion");

				JSONArray recArr = new JSONArray();
				recArr = jsonObject.getJSONArray("data");

				if(recArr.length() > 0) {
					// Collect the received rows for saving to the local database.
					for (int j = 0; j < recArr.length(); j++){
						dataForLocalSave.add(recArr.getJSONObject(j));
					}
				}

				totalRecords += recArr.length();
			}
		}

		// All collected rows are written in one call. It receives the versions that were stored
		// before the sync, not the new ones.
		LocalDatabase.UpdateStockData(dataForLocalSave, lastRowsVersionsGSP.groupsLastRowVersion, lastRowsVersionsGSP.stocksLastRowVersion, lastRowsVersionsGSP.picsLastRowVersion);

		// The stored versions are moved only when at least one of the three grew. The new values
		// are passed in the order stocks, groups, pics after the old record.
		if (newGroupsLastRowVersion > lastRowsVersionsGSP.groupsLastRowVersion || newStocksLastRowVersion > lastRowsVersionsGSP.stocksLastRowVersion || newPicsLastRowVersion > lastRowsVersionsGSP.picsLastRowVersion)
			LocalDatabase.UpdateGroupsStocksPicsLastRowVersion(lastRowsVersionsGSP, newStocksLastRowVersion, newGroupsLastRowVersion, newPicsLastRowVersion);

		return totalRecords;
	}
	
	/**
	 * Loads the tables of one saloon. The params are registered with RegisterMessageData under
	 * TABLE_EVENTS for this saloon before the request is sent. They are then passed to
	 * tablesExecute, which adds the token.
	 */
	public TablesReturnData tables(int saloon, boolean ifeMenu) throws Exception 
	{
		JSONObject params = new JSONObject();
		try {
			
			params.put("saloonId", saloon);
			params.put("subId", GlobalSettings.ysApp.getSubId());
			params.put("isEmenu", ifeMenu);
			GlobalSettings.ysApp.RegisterMessageData("TABLE_EVENTS", saloon, params);
			return tablesExecute(params);
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Runs the Tables request for a params object built elsewhere, as tables does. validate is set
	 * again on every call, so a reused params object always sends the current token. A server
	 * error is returned with a null list. Other failures are logged under the tag ERROR and
	 * rethrown.
	 */
	public TablesReturnData tablesExecute(JSONObject params) throws Exception 
	{
		try {			
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("Tables", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") != 0)
				return new TablesReturnData(null, err);
			else
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<TablesData> arr = new ArrayList<>();
				for (int i = 0; i < ja.length(); i++){
					arr.add(new TablesData((JSONObject)ja.get(i)));
				}

				return new TablesReturnData(arr, err);
			}
		}
		catch(Exception e){
			Log.d("ERROR", e.getMessage());
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Always returns the local database cursor for parentGroup, limited to eligible stocks. When
	 * localDatabase is false, the local copy is first refreshed from the server, and a failure
	 * there aborts the read.
	 */
	public CursorReturnData groups(int parentGroup, boolean localDatabase) throws Exception 
	{
		if(!localDatabase)
		{
			try
			{
				groupsFromServerDb(parentGroup);
			}
			catch(Exception e)
			{
				throw new Exception(e.getMessage());
			}
		}

		return groupsFromLocalDb(parentGroup, true);
	}
	
	/**
	 * Reads only the local database and never contacts the server. The error text is always "".
	 */
	public CursorReturnData groupsFromLocalDb(int parentGroup, boolean onlyElibgibleStocks) throws Exception
	{
		return new CursorReturnData(LocalDatabase.getStocksVals(parentGroup, onlyElibgibleStocks), "");
	}

	/**
	 * An empty active group list throws. Otherwise the method reads the stored row versions and
	 * then replaces the local active groups when they differ from the given list. The versions it
	 * returns are the ones read before that replacement. needSyncAllData is called for its effect
	 * on the local data; its result is not used here.
	 */
	public LocalDatabase.GroupsStocksPicsData checkAndFixGroups(ArrayList<Integer> activeGroups) throws Exception {
		// If no active groups found, throw an exception with the appropriate error message.
		if (activeGroups.size() == 0)
			//noinspection ConstantConditions
			throw new Exception(context.getString(R.string.err_active_groups_stocks_na));

		// Check if groups catalog in local db has to be mass synced syncronised with server
		LocalDatabase.needSyncAllData(activeGroups);

		// Get the last row versions of the groups, stocks, and pics in the local database.
		LocalDatabase.GroupsStocksPicsData lastRowsVersionsGSP = LocalDatabase.GetGroupsStocksPicsLastRowVersion();

		// If the current active groups are not the same as the ones in the local database, delete all the local active groups and insert the new ones.
		if (!LocalDatabase.isSameActiveGroups(activeGroups)){
			LocalDatabase.DeleteAllActiveGroups();
			LocalDatabase.InsActiveGroups(-1, activeGroups);
		}

		return lastRowsVersionsGSP;
	}
	
	/**
	 * Refreshes the local stock catalogue from the server. It fetches the active groups, fixes the
	 * local active group set, syncs rows (a full download when a reset is needed), then asks which
	 * items under parentGroup are gone and deletes them locally. Every failure is printed and
	 * rethrown with its message only.
	 */
	public void groupsFromServerDb(int parentGroup) throws Exception {
		try{
			// Get the active groups.
			ArrayList<Integer> activeGroups = getActiveGroups();

			// With no active groups, raznos registrations get an exception with an empty message,
			// so callers receive no text to show. Other registrations get the "no active groups"
			// message.
			if (activeGroups.size() == 0)
			{
				// Check if the registration scheme is "RAZNOS"
				if (GlobalSettings.getRegistrationScheme().isAllowAndroidRaznos())
					throw new Exception("");
				else
					throw new Exception(context.getString(R.string.err_active_groups_stocks_na));
			}

			LocalDatabase.GroupsStocksPicsData lastRowsVersionsGSP = checkAndFixGroups(activeGroups);
			// When a reset is needed, all three versions are sent as 0, which by the version rule
			// forces a full download. Otherwise the stored versions are sent, which means "only
			// newer rows".
			boolean resetAllData = LocalDatabase.needSyncAllData(activeGroups);

			// Sync groups catalog with server
			getStocksAndGroupsSynchronizedWithServer(activeGroups,resetAllData ? 0 : lastRowsVersionsGSP.groupsLastRowVersion,
					resetAllData ? 0 :lastRowsVersionsGSP.stocksLastRowVersion,
					!resetAllData ? lastRowsVersionsGSP.picsLastRowVersion : 0 );

			// If the current active groups are not the same as the ones in the local database, delete all the local active groups and insert the new ones.
			if (!LocalDatabase.isSameActiveGroups(activeGroups)){
				LocalDatabase.DeleteAllActiveGroups();
				LocalDatabase.InsActiveGroups(-1, activeGroups);
			}

			// Check the stock availability for the parent group.
			JSONArray missingData = checkGroupsStockAvailability(parentGroup);

			// If missing data is not null and has length > 0, delete unused groups stocks.
			if (missingData != null && missingData.length() > 0){
				// The server reports items that no longer apply. Removing them locally keeps
				// cursors from showing stocks the server has dropped.
				LocalDatabase.DeleteUnusedGroupsStocks(missingData);
			}

		}
		catch (Exception ex){
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Builds an in-memory cursor of the stocks in a selection package. A server error throws. An
	 * empty Data array returns a CursorReturnData whose cursor is null, so callers must check for
	 * null before reading.
	 */
	public CursorReturnData getSelectionPackageStocks(int stockId) throws Exception 
	{
		JSONObject params = new JSONObject();
		try {
			
			params.put("stockID", stockId);
			params.put("image_width", 500);
			params.put("image_height", 500);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetSelectionPackageStocks", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") != 0)			
				throw new Exception(err);
			else
			{	
				MatrixCursor rv = null;
				
				JSONArray recArr = new JSONArray();
				recArr = new JSONArray(checkString(oj.getString("Data")));
				
				if(recArr.length() > 0)
				{
					// The column order must match the value order in addRow. _id is always -1, and
					// pic holds the Image text as bytes in the platform charset, not decoded image
					// data.
					rv = new MatrixCursor(new String[]{"name", "tip", "price", "db_id", "_id", "pic", "stk_type", "req_modifier", "comments"});
				
					for(int x = 0; x < recArr.length(); x++)
					{
						JSONObject stockObj = recArr.getJSONObject(x);
			
						rv.addRow(new Object[]{
								stockObj.getString("Name")
								,stockObj.getInt("Tip")
								,stockObj.getDouble("Price")
								,stockObj.getInt("Id")
								,-1
								,stockObj.getString("Image").getBytes()
								,stockObj.getInt("StkType")
								,stockObj.getInt("ReqModifier")
								,stockObj.getString("comments")
						});
						
					}
				}
				
				return new CursorReturnData(rv, "");
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns the groups of a fixed-price dynamic menu with each group's raw stocks array. This
	 * endpoint uses the lower-case keys error and data, and a non-empty error throws.
	 */
	public List<dynamicGroupsNstocks> getDynamicMenuGroupsNitems(int stockId) throws Exception
	{
		JSONObject params = new JSONObject();
		try {

			params.put("stockID", stockId);

			params.put("validate", GlobalSettings.ysApp.getValidateData());
			String ms = GlobalSettings.ysApp.Server().postDataToServer("getDynamicMenuFixPriceGroupsNstocks", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("error"));
			if (err.compareTo("") != 0)
				throw new Exception(err);
			else{

				JSONArray recArr = new JSONArray(checkString(oj.getString("data")));
				List<dynamicGroupsNstocks> stocksList = new ArrayList<>();

				for(int y = 0; y < recArr.length(); y++)
				{
					JSONObject row = recArr.getJSONObject(y);

					dynamicGroupsNstocks dynamicGroupsNstocks = new dynamicGroupsNstocks(row.getInt("id"),row.getString("name"), row.getJSONArray("stocks"));
					stocksList.add(dynamicGroupsNstocks);
				}
				return stocksList;
			}

		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns the ids of the groups the server marks as active for selling. The reply is parsed
	 * with jsoniter. get('*', "gr_id") collects gr_id from every element of the top-level array,
	 * so an empty array gives an empty list. Exceptions are not wrapped.
	 */
	public ArrayList getActiveGroups() throws Exception{
		String serializedJson = JsonStream.serialize(new JSONModelBindings.SimpleSerializeModel(GlobalSettings.ysApp.getValidateData()));	
		String ms = GlobalSettings.ysApp.Server().postDataToServer("get_sell_stockgroups", serializedJson).trim();
		Any groupsData = JsonIterator.deserialize(ms);

		List<Any> dataArr = groupsData.get('*', "gr_id").asList();
		ArrayList<Integer> groupIds = new ArrayList<Integer>(dataArr.size());
		for (Any any : dataArr)
		{
			groupIds.add(any.toInt());
		}

		return groupIds;
	}
	
	/**
	 * Sends the group and the stored group and stock row versions (not the picture version) and
	 * returns the Data array, which groupsFromServerDb passes to DeleteUnusedGroupsStocks. A
	 * server error throws.
	 */
	private JSONArray checkGroupsStockAvailability(int group) throws Exception
	{
		JSONArray missingData;
		JSONObject params = new JSONObject();

		LocalDatabase.GroupsStocksPicsData lastRowsVersionsGSP = LocalDatabase.GetGroupsStocksPicsLastRowVersion();
		
		try {
			
			params.put("groupId", group);
			params.put("groupsLastRowVersion", lastRowsVersionsGSP.groupsLastRowVersion);
			params.put("stocksLastRowVersion", lastRowsVersionsGSP.stocksLastRowVersion);
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("CheckGStockAvailability", params).trim();
			JSONObject oj = new JSONObject(ms);
			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") != 0)			
				throw new Exception(err);
			else
			{	
				missingData = new JSONArray(checkString(oj.getString("Data")));
				return missingData;
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}			
	}
		
	/**
	 * Loads the items already entered for a table and bill. stId is sent as tableId and accId as
	 * billNumber. A server error is returned inside the result. Each row is built with the context
	 * passed in, not the proxy's field.
	 */
	public SellBuffReturnData sellBuffer(Context context, int stId, int accId) throws Exception 
	{
		JSONObject params = new JSONObject();
		
		try {
			
			params.put("tableId", stId);
			params.put("billNumber", accId);
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("SellBuff", params).trim();
			JSONObject oj = new JSONObject(ms);
			
			String err = checkString(oj.getString("Error"));
			
			if (err.compareTo("") != 0)			
				return new SellBuffReturnData(err);
			else
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));

				ArrayList<SellBuffData> arr = new ArrayList<>();
				
				for (int i = 0; i < ja.length(); i++){
					arr.add(new SellBuffData(context, (JSONObject)ja.get(i)));
				}
				
				return new SellBuffReturnData(arr);
			}			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
		
	}	
	
	/**
	 * Sends the queued items to InsSellBuff for the current table and bill and empties the queue.
	 * The queue is drained before the request, so nothing is put back if it fails. The result
	 * holds the last item's name, the server's boolean and the new buffer id. An empty reply gives
	 * result false and buff_id 0.
	 */
	public JSONObject addStockToBuffer(YsList<SellBuffData> sellBuffData) throws Exception 
	{

		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();

		try {
			String stockName = "";
				
			while (sellBuffData.size() > 0){

				jo = new JSONObject();

				SellBuffData data = sellBuffData.dequeue();
				int stk_id = data.getId();
				stockName = data.getName();
				jo.put("stock_id", data.getId());
				jo.put("quantity", data.getQuantity());
				jo.put("price_wdds", data.getPrice());

				JSONArray comments = new JSONArray();
				
				// Items without comments send an empty comment_info array, so the key is always
				// present.
				if (data.getComments() != null){					
					for(int i = 0; i < data.getComments().size(); i++)
					{
						JSONObject commentInfObj = new JSONObject();
						CommentsData comData = (CommentsData) data.getComments().get(i);
						commentInfObj.put("id", comData.getId());
						commentInfObj.put("text", comData.getComment());
						commentInfObj.put("quantity", comData.getQuantity());
						commentInfObj.put("comment_type", comData.getCommentType());

						comments.put(commentInfObj);
					}
				}
				
				jo.put("comment_info", comments);
				ja.put(jo);
			}
						
			JSONObject params = new JSONObject().put("stocks_data", ja);
			
			JSONObject terminalInfo = new JSONObject();
			terminalInfo.put("kasadescr_id", SellData.getTableInfo().getTableId());
			terminalInfo.put("account_id", SellData.getTableInfo().getBillId());

			// Connection type 1 always sends false. Other types send the fiscal print setting.
			boolean isFiscalPrint = PrinterSettings.getConnectionType() == 1 ? false : PrinterSettings.IsFiskalPrintActive();
			
			params.put("terminal_info", terminalInfo);
			params.put("moduleName", 1);
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			params.put("isFiscalPrintActive", isFiscalPrint);
			params.put("pc_name", GlobalSettings.ysApp.getPcName());
			params.put("FiscalDeviceUID", GlobalSettings.ysApp.getFiscalDeviceUID());
			params.put("FiscalMemoryUID", GlobalSettings.ysApp.getFiscalMemoryUID());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("InsSellBuff", params).trim();

			if(ms.length() > 0)
			{
				JSONObject oj = new JSONObject(ms);

				String err = checkString(oj.getString("Error"));

				if (err.compareTo("") != 0){
					throw new Exception(err);
				}

				boolean result = oj.getBoolean("Data");
				// The UIDs returned by the server are stored, and later requests such as this one
				// and finishClientOrder send them back.
				GlobalSettings.ysApp.setFiscalDeviceUID(oj.getString("FiscalDeviceUID"));
				GlobalSettings.ysApp.setFiscalMemoryUID(oj.getString("FiscalMemoryUID"));

				JSONObject returned = new JSONObject();
				returned.put("name", stockName);
				returned.put("result", result);				
				returned.put("buff_id", oj.getLong("BufferId"));

				return returned;
			}
			else
			{
				JSONObject returned = new JSONObject();
				returned.put("name", stockName);
				returned.put("buff_id", 0);
				returned.put("result", false);
				
				return returned;
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}			
	}

	/**
	 * Sends one PrintMedialDocument request for each active account of the current table, with the
	 * same settings for each. Only the reply to the last account is parsed for an error. With no
	 * active accounts nothing is sent and "" is returned. Failures come back as the message text
	 * and are never thrown.
	 */
	public String medialPrintDoc(boolean advanceMedialReceipt, String operation_type) throws Exception
	{
		JSONObject params; 
		String ms = "";

		try{
			for (Integer accountId: SellData.getTableInfo().getActiveAccounts(advanceMedialReceipt, operation_type)){
				params = new JSONObject();

				JSONObject terminalInfo = new JSONObject();
				terminalInfo.put("kasadescr_id", SellData.getTableInfo().getTableId());
				terminalInfo.put("account_id", accountId);

				params = new JSONObject();
				params.put("terminal_info", terminalInfo);
				params.put("kasa_name", SellData.getTableInfo().getTableName());
				params.put("subId", GlobalSettings.ysApp.getSubId());
				params.put("validate", GlobalSettings.ysApp.getValidateData());
				params.put("pc_name", GlobalSettings.ysApp.getPcName());
				params.put("advanceMedialReceipt", advanceMedialReceipt);
				params.put("operation_type", operation_type);

				ms = GlobalSettings.ysApp.Server().postDataToServer("PrintMedialDocument", params).trim();
			}

			if (ms.length() != 0){
				JSONObject oj = new JSONObject(ms);
				if (oj.getString("error").length() != 0)
					return oj.getString("error");
			}

			return "";
		}
		catch(Exception e){
			return e.getMessage();
		}
	}
	
	/**
	 * Sends updates for existing buffer rows to ManageSellBuff and empties the queue. An empty
	 * queue returns true without a request. Here every item's getComments() must not be null,
	 * because the loop reads its size without a check. Returns true unless the reply has a
	 * non-empty errorMessage, which is thrown.
	 */
	public boolean manageStocksInBuffer(YsList<SellBuffData> sellBuffData, boolean isInsert) throws Exception
	{	
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
		
		if (sellBuffData.size() == 0)
			return true;

		try {
			
			while (sellBuffData.size() > 0)
			{
				jo = new JSONObject();
				SellBuffData data = sellBuffData.dequeue();
				jo.put("id", data.getBuff_id());
				jo.put("quantity", data.getQuantity());
				jo.put("stk_id", data.getId());
				jo.put("safe_id", SellData.getTableInfo().getTableId());
				jo.put("account_id", SellData.getTableInfo().getBillId());

				JSONArray comments = new JSONArray();

				for(int i = 0; i < data.getComments().size(); i++){
					JSONObject commentInfObj = new JSONObject();
					CommentsData comment = (CommentsData) data.getComments().get(i);
					commentInfObj.put("id", comment.getId());
					commentInfObj.put("text", comment.getComment());
					// A comment not yet tied to a partner is sent with sellbuy_id 0.
					if (comment.getSellbuy_id() != null){
						commentInfObj.put("sellbuy_id", comment.getSellbuy_id());
					}
					else{
						commentInfObj.put("sellbuy_id", 0);
					}
					commentInfObj.put("comment_type", comment.getCommentType());
					commentInfObj.put("quantity", comment.getQuantity());

					comments.put(commentInfObj);
				}

				jo.put("comments", comments);
				ja.put(jo);				
			}
					
			JSONObject params = new JSONObject().put("itemsArr", ja);
			// The update key carries the isInsert argument as given.
			params.put("update", isInsert);
			params.put("sub_id", GlobalSettings.ysApp.getSubId());
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("ManageSellBuff", params).trim();
			
			JSONObject oj = new JSONObject(ms);

			if (oj.has("errorMessage") && !checkStringGlobal(oj.getString("errorMessage")).isEmpty()){
				throw new Exception(oj.getString("errorMessage"));
			}

			return true;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}			
	}
	
	/**
	 * Changes the status of one buffer row. No validate token is sent. The method never throws: a
	 * server error and any exception both give false, and the cause is discarded.
	 */
	public ProxyReturnData<Boolean> setSellBuffItemStatus(long buff_id, int status)
	{
		JSONObject params = new JSONObject();
		
		try {

			params.put("id", buff_id);			
			params.put("newStatus", status);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("setSellBuffIzdade", params).trim();
			JSONObject oj = new JSONObject(ms);
			
			if (oj.has("error") && oj.getString("error").compareTo("") != 0)
				return new ProxyReturnData<>(false);
			else
				return new ProxyReturnData<>(true);
		}
		catch(Exception e){
			return new ProxyReturnData<>(false);
		}
	}	

	/**
	 * Sends a log line tagged with the PC name. The reply is ignored, so true only means the
	 * request completed without an exception.
	 */
	public boolean LogSomething(String dataToLog) throws Exception{
		try{
			JSONObject params = new JSONObject();
			
			params.put("devId", GlobalSettings.ysApp.getPcName());
			params.put("message", dataToLog);
			
			GlobalSettings.ysApp.Server().postDataToServer("LogSomething", params).trim();
			
			return true;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}			
	}
	
	//*****************************************************************************************************************
	//**********************************************************ПЛАСИОРИ***********************************************
	
	public plasiorReturnData getSellReps()
	{
		// The list always starts with the " *" entry with id -1, and it stays first even when the
		// request fails. The third constructor argument is 1 here, 0 in getPlasiori and 2 in
		// getIzpylniteli. Server errors and exceptions go into the result's error field instead of
		// being thrown.
		ArrayList<work_place> sellReps = new ArrayList<>();
		sellReps.add(new work_place(" *", -1));
		plasiorReturnData returnData = new plasiorReturnData("", sellReps, 1);
		JSONObject params = new JSONObject();

		JSONArray jArr;
		JSONObject jo;

		try {
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("sales-representative-post", params).trim();
			jo = new JSONObject();
			JSONObject oj = new JSONObject(ms);

			returnData.setError(checkStringGlobal(oj.getString("error")));
			// Representatives are added only when the error is empty. Otherwise the result keeps
			// just the " *" entry.
			if (returnData.getError().length() == 0){
				jArr = oj.getJSONArray("sales_representatives");
				for(int i = 0; i < jArr.length(); i++){
					jo = jArr.getJSONObject(i);
					sellReps.add(new work_place(jo.getString("name"), jo.getInt("id")));
				}

				returnData.setWorkers(sellReps);
			}

			return returnData;
		}
		catch (Exception ex){
			returnData.setError(ex.getMessage());
			return returnData;
		}
	}
	
	/**
	 * Same pattern as getSellReps for the plasiors-post list: an " *" first entry, kind 0, and
	 * errors put in the result.
	 */
	public plasiorReturnData getPlasiori()
	{
		ArrayList<work_place> workers = new ArrayList<>();
		workers.add(new work_place(" *", -1));	
		plasiorReturnData returnData = new plasiorReturnData("", workers, 0);
		JSONObject params = new JSONObject();

		JSONArray jArr;
		JSONObject jo;

		try {
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("partners/plasiors-post", params).trim();
			jo = new JSONObject();
			JSONObject oj = new JSONObject(ms);

			returnData.setError(checkStringGlobal(oj.getString("error")));
			if (returnData.getError().length() == 0){
				jArr = oj.getJSONArray("plasiors");
				for(int i = 0; i < jArr.length(); i++){
					jo = jArr.getJSONObject(i);

					workers.add(new work_place(jo.getString("name"), jo.getInt("id")));
				}

				returnData.setWorkers(workers);
			}

			return returnData;
		}
		catch (Exception ex){
			returnData.setError(ex.getMessage());
			return returnData;
		}
	}
	
	/**
	 * Same pattern for izpylniteli-post, with kind 2.
	 */
	public plasiorReturnData getIzpylniteli()
	{
		ArrayList<work_place> workers = new ArrayList<>();
		workers.add(new work_place(" *", -1));
		plasiorReturnData returnData = new plasiorReturnData("", workers, 2);
		JSONObject params = new JSONObject();

		JSONArray jArr;
		JSONObject jo;

		try {
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("izpylniteli-post", params).trim();
			jo = new JSONObject();
			JSONObject oj = new JSONObject(ms);

			returnData.setError(checkStringGlobal(oj.getString("error")));
			if (returnData.getError().length() == 0){
				jArr = oj.getJSONArray("izpylniteli");
				for(int i = 0; i < jArr.length(); i++){
					jo = jArr.getJSONObject(i);
					workers.add(new work_place(jo.getString("name"), jo.getInt("id")));
				}

				returnData.setWorkers(workers);
			}

			return returnData;
		}
		catch (Exception ex){
			returnData.setError(ex.getMessage());
			return returnData;
		}
	}
	
	/**
	 * Asks the server to make the fiscal receipt for an existing document and returns the first
	 * entry's docID and receipt number. The error field is set from the reply. Any exception,
	 * including an empty fiscal_documents array, is stored as the error, and the method does not
	 * throw.
	 */
	public SellFinishReturnData printFiscalBon(long doc_id,  int kasa_id, int account_id)
	{
		JSONObject params = new JSONObject();
		JSONObject termnali = new JSONObject();
		JSONObject fiscalModel = new JSONObject();
		SellFinishReturnData returnData = new SellFinishReturnData("", "", true);

		JSONArray jArr;
		JSONObject jo;

		try {
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			termnali.put("kasadescr_id", kasa_id);
			termnali.put("account_id", account_id);

			int printerType = PrinterSettings.getConnectionType();

			// Only connection type 0 fills the fiscal model with the device number and a local
			// fiscal server. Other types send an empty object.
			if (printerType == 0)
			{
				fiscalModel.put("code", 1);
				fiscalModel.put("deviceID", PrinterSettings.getDeviceNumber());
				fiscalModel.put("fiscalServerLocation", 0);
				fiscalModel.put("fiscalServerIPAddress", "127.0. 0.1");
				fiscalModel.put("fiscalServerIPPort", 9015);
			}

			params.put("plasior_id", 0);
			params.put("moduleName", 1);
			params.put("androidOs", true);
			params.put("terminal_info", termnali);
			params.put("fiscal_model", fiscalModel);
			params.put("isCheckout", true);
			params.put("moduleName", 1);
			params.put("doc_id", doc_id);
			params.put("print_suspendDay", false);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("subscription/make-fuscalbon", params).trim();
			jo = new JSONObject();
			JSONObject oj = new JSONObject(ms);

			jArr = oj.getJSONArray("fiscal_documents");
			returnData.setError(checkStringGlobal(oj.getString("error")));
			returnData.setDocId(jArr.getJSONObject(0).getString("docID"));
			returnData.setFiscalReceiptNumber(jArr.getJSONObject(0).getInt("fiscalReceiptNumber"));

			return returnData;
		}
		catch (Exception ex){
			returnData.setError(ex.getMessage());
			return returnData;
		}
	}
	
	/**
	 * Closes the sale for the current table and bill with the given payment and returns the
	 * document id and any error. The method never throws: failures leave the error text and a
	 * DocId of "0".
	 */
	public SellFinishReturnData sellFinish(PaymentData payData)
	{
		SellFinishReturnData returnData = new SellFinishReturnData("", "", payData.isFiscal());

		try{
			JSONObject terminalInfo = new JSONObject();
			terminalInfo.put("kasadescr_id", SellData.getTableInfo().getTableId());
			terminalInfo.put("account_id", SellData.getTableInfo().getBillId());

			JSONObject payInfo = new JSONObject();
			JSONObject fiscalModel = new JSONObject();

			int printerType = PrinterSettings.getConnectionType();

			if (printerType == 0)
			{
				fiscalModel.put("code", 1);
				fiscalModel.put("deviceID", PrinterSettings.getDeviceNumber());
				fiscalModel.put("fiscalServerLocation", 0);
				fiscalModel.put("fiscalServerIPAddress", "127.0. 0.1");
				fiscalModel.put("fiscalServerIPPort", 9015);
			}

			payInfo.put("typeEndDocument", payData.getPaymentType());
			// For payment type 2 the card amount is sent as paySum. Example: card 30 of a 50 total
			// gives paySum 30 and add_paysum 30. Other types send the full payment sum.
			payInfo.put("paySum", payData.getPaymentType() == 2 ? payData.getCardPaySum() : payData.getPaymentSum());
			payInfo.put("Bank_id", payData.getBankId());
			payInfo.put("addpaytype", payData.getCardPaymentType());
			payInfo.put("add_paysum", payData.getCardPaySum());

			payInfo.put("plasior_id", 0);
			payInfo.put("moduleName", 1);
			payInfo.put("terminal_info", terminalInfo);
			boolean printFinalDoc = PrinterSettings.getPrintFinalDoc();
			// With a fiscal receipt the final document is skipped when configured so
			if (payData.isFiscal() && PrinterSettings.getDontPrintFinalDocIfFiscalPrint() && printFinalDoc)
			{
				printFinalDoc = false;
			}
			payInfo.put("printFinalDoc", printFinalDoc);
			payInfo.put("printFinalDocCopies", PrinterSettings.getPrintFinalDocCopies());
			payInfo.put("fiskal_print", payData.isFiscal());
			payInfo.put("androidOs", true);			
			payInfo.put("fiscal_model", fiscalModel);
			payInfo.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("endDocument", payInfo).trim();

			try {
				JSONObject oj = new JSONObject(ms);

				returnData.setError(checkStringGlobal(oj.getString("error")));
				// A JSON null docID is turned into "0", so DocId is never the text "null".
				returnData.setDocId(checkStringGlobal(oj.isNull("docID") ? "0" : oj.getString("docID")));
			}
			catch(Exception e){
				// org.json says "cannot be converted" when the reply is not a JSON object. The raw
				// reply, such as a plain-text server error, then becomes the error message.
				if (e.getMessage().contains("converted")){
					returnData.setError(ms);
					returnData.setDocId("0");
				}
				else{
					returnData.setError(e.getMessage());
					returnData.setDocId("0");
				}
			}
		}
		catch(Exception e){
			returnData.setError(e.getMessage());
			returnData.setDocId("0");
		}

		return returnData;
	}

	/**
	 * Stores the document type and partner for the current table and bill. DOCTYPE is 20 when no
	 * document info is set, and SELBUY_ID is -1 when no client is set. The reply is ignored, so
	 * only transport and JSON failures throw.
	 */
	public void tableAccountInit() throws Exception {
		try {

			JSONObject info = new JSONObject();
			info.put("DOCTYPE",  SellData.getTableInfo().getDocumentInfo() == null ? 20 : SellData.getTableInfo().getDocumentInfo().getId());
			info.put("SELBUY_ID", SellData.getTableInfo().getClientInfo() == null ? -1 : SellData.getTableInfo().getClientInfo().getId());

			JSONObject accInf = new JSONObject();
			accInf.put("kasadescr_id", SellData.getTableInfo().getTableId());
			accInf.put("account_id", SellData.getTableInfo().getBillId());

			JSONObject params = new JSONObject();
			params.put("info", info);
			params.put("terminal_info", accInf);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			GlobalSettings.ysApp.Server().postDataToServer("SetTableAccountInfo", params).trim();
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Fetches the basket totals for the current table and bill. It never throws: any failure is
	 * wrapped with the TableRefreshData message constructor.
	 */
	public TableRefreshData getTableData()
	{
		try{
			JSONObject terminalInfo = new JSONObject();
			terminalInfo.put("kasadescr_id", SellData.getTableInfo().getTableId());
			terminalInfo.put("account_id", SellData.getTableInfo().getBillId());
			
			JSONObject params = new JSONObject();
			
			params.put("id", 0);
			params.put("moduleName", 1);
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			params.put("terminal_info", terminalInfo);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("get_basket_sum_info", params).trim();

			JSONObject oj = new JSONObject(ms);
			
			return new TableRefreshData(oj);
		}
		catch(Exception e){
			return new TableRefreshData(e.getMessage());
		}
	}
	
	/**
	 * Cancels all e-menu notifications for the restaurant, which is sent as kasa_id. Returns the
	 * server's Error text, "" when there is none, or the exception message.
	 */
	public String setEmenuNotification(int restaurantId) throws Exception
	{
		try{
			JSONObject params = new JSONObject();

			params.put("kasa_id", restaurantId);
			params.put("status", "cancel_all_notifications");

			String ms = GlobalSettings.ysApp.Server().postDataToServer("e-menu/set-notification", params);
			JSONObject oj = new JSONObject(ms);

			if (oj.has("Error") && !oj.getString("Error").isEmpty())
				return oj.getString("Error");
			else
				return "";
		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * Forwards the wallet request fields and returns the raw reply. On failure it returns the
	 * exception message instead, so both outcomes reach the caller as plain strings.
	 */
	public String checkViaVivaWallet(ViaVivaWalletRequest request)
	{
		try{
			JSONObject params = new JSONObject();

			params.put("url", request.getUrl());
			params.put("client_id", request.getClientId());
			params.put("client_secret", request.getClientSecret());
			params.put("terminal_id", request.getTerminalId());
			params.put("session_id", request.getSessionId());
			params.put("pc_name", request.getPcName());
			params.put("amount", request.getAmount());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("cart/check-vivawallet-status", params);

			return ms;
		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * Same request shape as checkViaVivaWallet, sent to the pay endpoint. It returns the raw reply
	 * or the exception message.
	 */
	public String payViaVivaWallet(ViaVivaWalletRequest request)
	{
		try{
			JSONObject params = new JSONObject();

			params.put("url", request.getUrl());
			params.put("client_id", request.getClientId());
			params.put("client_secret", request.getClientSecret());
			params.put("terminal_id", request.getTerminalId());
			params.put("session_id", request.getSessionId());
			params.put("pc_name", request.getPcName());
			params.put("amount", request.getAmount());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("cart/pay-via-vivawallet", params);

			return ms;
		}
		catch(Exception e){
			return e.getMessage();
		}
	}


	/**
	 * Returns the raw e-menu table reply for changes after genChangeId. The stored active tables
	 * are JSON array text, and "" is treated as "[]". Only JSONException is caught and prefixed;
	 * transport exceptions pass through unchanged.
	 */
	public String getTableDataFromEmenu(long genChangeId) throws Exception{

		String sub_id = Integer.toString(GlobalSettings.ysApp.getSubId());

		try{

			String strTables = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
			if("".equals(strTables))
				strTables = "[]";

			JSONArray tables = new JSONArray(strTables);
			JSONObject params = new JSONObject();
			params.put("sub_id", sub_id);
			params.put("genId", genChangeId);
			params.put("tables", tables);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String serverResponse = GlobalSettings.ysApp.Server().postDataToServer("eMenu/get-tables-android", params);
			return serverResponse;
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());		}

	}



	/**
	 * Returns the raw reply listing unfinished orders after lastDocId and the change id, for the
	 * current sub sent as warehouse_id. Failures are rethrown with their message.
	 */
	public String getUnfinishedClietOrders(String firstDate, long lastDocId, long genChangeId) throws Exception{
		try{
			JSONObject params = new JSONObject();
			params.put("last_doc_id", lastDocId);
			params.put("gen_doc_change_id", genChangeId);
			params.put("firstDate", firstDate);
			params.put("warehouse_id", GlobalSettings.ysApp.getSubId());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String serverResponse = GlobalSettings.ysApp.Server().postDataToServer("document/get-unfinished-orders", params);
			return serverResponse;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Adds validate to the caller's own params object before posting, so the caller's object
	 * changes. Returns the raw reply or the exception message.
	 */
	public String FinishBrak(JSONObject params){
		try{

			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/finish-brak", params);
			return ms;

		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * Sends a fixed sub_id of 0 with an empty note. Returns the raw reply or the exception
	 * message.
	 */
	public String CancelBrak(){
		try{
			JSONObject params = new JSONObject();
			params.put("sub_id", 0);
			params.put("note", "");
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/cancel-brak", params);
			return ms;

		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * Same fixed body as CancelBrak, sent to get-brak-buff. Returns the raw reply or the exception
	 * message.
	 */
	public String getBrakBuff(){
		try{
			JSONObject params = new JSONObject();
			params.put("sub_id", 0);
			params.put("note", "");
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/get-brak-buff", params);
			return ms;

		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * The warehouse comes from the brak settings, not from stockInfo. Returns the raw reply, or
	 * the exception message if building or sending fails.
	 */
	public String AddBrak(StockBrakInfo stockInfo){
		try{
			JSONObject params = new JSONObject();

			params.put("buff_id", stockInfo.getBuff_id());
			params.put("stock_id", stockInfo.getStock_id());
			params.put("quantity", stockInfo.getQuantity());
			params.put("sub_id", GlobalSettings.BrakSettings.getWarehouseId());
			params.put("valuta_code", stockInfo.getValuta_code());
			params.put("valuta_sight", stockInfo.getValuta_sight());
			params.put("partida_id", stockInfo.getPartida_id());
			params.put("partida_name", stockInfo.getPartida_name());
			// getBest_before() must be a value SimpleDateFormat can format, such as a Date. It is
			// written in device local time without a zone, for example 2020-03-01T14:05:00.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String date = sdf.format(stockInfo.getBest_before());
			params.put("best_before_str", date);
			params.put("stock_name", stockInfo.getStock_name());

			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/add-brak", params);
			return ms;

		}
		catch(Exception e){
			return e.getMessage();
		}
	}

	/**
	 * Unlike AddBrak, the sub id comes from stockInfo and best_before is put as it is, without
	 * formatting. Returns the raw reply or the exception message.
	 */
	public String EditBrak(StockBrakInfo stockInfo){
		try{
			JSONObject params = new JSONObject();

			params.put("buff_id", stockInfo.getBuff_id());
			params.put("stock_id", stockInfo.getStock_id());
			params.put("quantity", stockInfo.getQuantity());
			params.put("sub_id ", stockInfo.getSub_id());
			params.put("valuta_code", stockInfo.getValuta_code());
			params.put("valuta_sight", stockInfo.getValuta_sight());
			params.put("partida_id", stockInfo.getPartida_id());
			params.put("partida_name", stockInfo.getPartida_name());
			params.put("best_before", stockInfo.getBest_before());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/edit-brak", params);
			return ms;

		}
		catch(Exception e){
			return e.getMessage();
		}
	}


	/**
	 * Marks or unmarks the current user as the one fulfilling the document. Returns the raw reply,
	 * and failures are rethrown with their message.
	 */
	public String setIzpylniavaSeUser(Long docIdNumb, boolean setIzpylniavaseUser) throws Exception{
		try{
			JSONObject params = new JSONObject();
			params.put("set_izpylnava_se", setIzpylniavaseUser);
			params.put("doc_id", docIdNumb);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/set-izpylniavase-user", params);
			return ms;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}




	/**
	 * Closes the listed client orders with the checked stock quantities through the configured
	 * cash desk. A negative kasa id throws before any request is sent. Returns the raw reply.
	 */
	public String finishClientOrder(ArrayList<Long> docIds, ArrayList<stocks_item> stockValues) throws Exception{

		try {
			if (GlobalSettings.ClientOrderFinisherSettings.getKasaId() < 0)
				throw new Exception("Нямате настроена каса! Моля настройте каса с която работите при изпълняване на поръчки.");

			// The ids are joined with commas and no spaces, so [12, 15, 20] becomes "12,15,20".
			String docIdList = "";
			for (int i = 0; i < docIds.size(); i++){
				if (i > 0) docIdList += ",";
				docIdList += String.valueOf(docIds.get(i));
			}

			JSONObject jsonForSend = new JSONObject();

			JSONObject terminalInfo = new JSONObject();
			terminalInfo.put("kasadescr_id", GlobalSettings.ClientOrderFinisherSettings.getKasaId());
			// The account is always 1, whatever bill is open in SellData.
			terminalInfo.put("account_id", 1);

			JSONArray stocks = new JSONArray();
			for (stocks_item item : stockValues){
				JSONObject obj = new JSONObject();
				obj.put("stk_idnumb", item.getStk_idnumb());
				obj.put("stock_checked_quantity", item.getStock_checked_quantity());
				stocks.put(obj);
			}

			jsonForSend.put("stocks", stocks);
			jsonForSend.put("doc_ids", docIdList);
			jsonForSend.put("doc_type", GlobalSettings.RestaurantGeneralSettings.getDefaultDocType());
			jsonForSend.put("deviceUID", GlobalSettings.ysApp.getFiscalDeviceUID());
			jsonForSend.put("fiscalMemoryUID", GlobalSettings.ysApp.getFiscalMemoryUID());
			jsonForSend.put("validate", GlobalSettings.ysApp.getValidateData());
			jsonForSend.put("terminal_info", terminalInfo);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("android/client-order-finisher-end", jsonForSend);
			return ms;
		}
		catch (Exception e){
			throw new Exception(e.getMessage());
		}

	}
	/**
	 * module 1 takes the document type lists from the edit-documents settings, and any other value
	 * takes them from the document checker settings. The result is one comma-separated doc_types
	 * string. Example: dostavki "1,2", prodajbi "3", skrazpiski "5" give "1,2,3,5"; with
	 * skrazpiski "" the same lists give "1,2,3".
	 */
	public String getDocsForCheck(Double docNumber, long stkIdNumb, int module) throws Exception {
		String dostavki;
		String prodajbi;
		String skrazpiski;
		if (module == 1){
			dostavki = GlobalSettings.EditDocumentsParamsSettings.getDOSTAVKI();
			prodajbi = GlobalSettings.EditDocumentsParamsSettings.getPRODAJBI();
			skrazpiski = GlobalSettings.EditDocumentsParamsSettings.getSKRAZPISKA();
		}else{
			dostavki = GlobalSettings.DocumentCheckerSettings.getDOSTAVKI();
			prodajbi = GlobalSettings.DocumentCheckerSettings.getPRODAJBI();
			skrazpiski = GlobalSettings.DocumentCheckerSettings.getSKRAZPISKA();
		}
		String docTypes = "";
		if (dostavki.length() > 0){
			docTypes += dostavki + ",";
		}
		if (prodajbi.length() > 0 && skrazpiski.length() > 0 && prodajbi.length() > 0){
			docTypes += prodajbi + ",";
		}
		else{
			docTypes += prodajbi;
		}
		docTypes += skrazpiski;

		try{

			JSONObject params = new JSONObject();
			params.put("module", module);
			// orderBy and firstDate always come from the document checker settings, whichever
			// module is asked for.
			params.put("orderBy", GlobalSettings.DocumentCheckerSettings.getOrderBy());
			params.put("warehouse_id", GlobalSettings.ysApp.getSubId());
			params.put("doc_number", docNumber);
			params.put("stk_idnumb", stkIdNumb);
			params.put("doc_types", docTypes);
			params.put("firstDate", GlobalSettings.DocumentCheckerSettings.getFirstDate());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/get-document-for-check-android", params);

			return ms;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * Returns the raw stock list of a document. Warehouse and sort order come from the client
	 * order finisher settings. Failures are rethrown with a connection-failed prefix.
	 */
	public String getStocksDocsForCheck(Long docIdNumb) throws Exception{
		try{

			JSONObject params = new JSONObject();

			params.put("doc_stk_idnumb", docIdNumb);
			params.put("warehouse_id", GlobalSettings.ClientOrderFinisherSettings.getWarehouseId());
			params.put("order_by", GlobalSettings.ClientOrderFinisherSettings.getOrderBy());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/get-stocks-document-for-check-android", params);

			return ms;
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}



	/**
	 * kasa_id must be numeric text, because it is parsed to an int for Sub_id. A
	 * NumberFormatException is rethrown with the same prefix as network errors.
	 */
	public String getStockInfoByBarcodeDocsForCheck(String Code, String typeOfSearch, String kasa_id) throws Exception{
		try{

			JSONObject params = new JSONObject();

			params.put("Code", Code);
			params.put("Sub_id", Integer.parseInt(kasa_id));
			params.put("typeOfSearch", typeOfSearch);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/get-stock-info-by-barcode", params);

			return ms;
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}

	/**
	 * Sets the checker status of one document and returns the raw reply. Failures are rethrown
	 * with the connection-failed prefix.
	 */
	public String setDocCheckerDocStatus(Long docIdNumb) throws Exception{
		try{

			JSONObject params = new JSONObject();

			params.put("doc_id", docIdNumb);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/set-doccheker-doc-status", params);

			return ms;
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}


	/**
	 * Applies the chosen plasior, sales rep, izpylnitel and, when hasNewDeliveryDate is set, a new
	 * delivery date to every listed document. A null list sends an empty id array. Returns the raw
	 * reply.
	 */
	public String changeDocumentParams(ArrayList<documents> documents, int plasiorId, int sellRepId, int izpylnitelId, boolean hasNewDeliveryDate, String newDeliveryDate) throws Exception{
		try{

			JSONArray docIds = new JSONArray();

			if (documents != null){
				for (documents doc_: documents){
					docIds.put(doc_.getDoc_stk_id());
				}
			}
			JSONObject params = new JSONObject();
			params.put("doc_ids", docIds);
			params.put("plasiorId", plasiorId);
			params.put("sellRepId", sellRepId);
			params.put("izpylnitelId", izpylnitelId);
			params.put("hasNewDeliveryDate", hasNewDeliveryDate);
			params.put("newDeliveryDate", newDeliveryDate);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/change-documents-params", params);
			return ms;
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}

	public String changeStocksLocation(ArrayList<stocks_item> stocks, String location) throws Exception{
		try{
			JSONArray ids = new JSONArray();
			JSONArray paramsArray = new JSONArray();
			// A single parameter entry sets LOCATION to the given text. The same entry applies to
			// every stock id below, and a null list sends no ids.
			JSONObject param = new JSONObject();
			param.put("fb_param", "@LOCATION");
			param.put("param", "LOCATION");
			param.put("param_value", location);
			param.put("param_value_type", 16);
			paramsArray.put(param);

			if (stocks != null){
				for (stocks_item stock: stocks){
					ids.put(stock.getStock_id());
				}
			}

			JSONObject params = new JSONObject();
			params.put("stock_ids", ids);
			params.put("params", paramsArray);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("document/change-stocks-params", params);
			return ms;
		}
		catch(Exception e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}


	/**
	 * Returns the raw user list. A null reply is turned into an exception with a fixed message.
	 */
	public String getAllUsers() throws Exception{
		JSONObject object = new JSONObject();

		try {
			object.put("validate", GlobalSettings.ysApp.getValidateData());
			String response = GlobalSettings.ysApp.Server().postDataToServer("common/get-all-users", object);

			if (response == null){
				throw new Exception("Възникна грешка при получаването на данни.");
			}
			else {
				return response;
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * Same as getAllUsers, with is_with_tables sent as getAll, for users allowed to manage tables.
	 */
	public String GetAllUsersWithMangeTablePrivilage(Boolean is_with_tables) throws Exception{
		JSONObject object = new JSONObject();

		try {

			object.put("validate", GlobalSettings.ysApp.getValidateData());
			object.put("getAll", is_with_tables);

			String response = GlobalSettings.ysApp.Server().postDataToServer("common/get-all-users-with-table-permision", object);
			if (response == null){
				throw new Exception("Възникна грешка при получаването на данни.");
			}
			else {
				return response;
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}


	/**
	 * Returns the raw order monitor reply for one status and work place. The stored active tables
	 * are JSON array text, and "" is treated as "[]". Only JSONException is caught and prefixed.
	 */
	public String getOrderMonitorData(long status, long workPlace, long genId, long order_id, long changeId, String time_ready, int buff_size, String lastCheckTime) throws Exception{
		String sub_id = Integer.toString(GlobalSettings.ysApp.getSubId());

		try{

			String strTables = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
			if("".equals(strTables))
				strTables = "[]";

			// A work place of 0 is sent as 9999999999, the same value the status-3 request sends
			// for every entry.
			if(workPlace == 0 ){
				workPlace = 9999999999L;
			}

			JSONArray tables = new JSONArray(strTables);
			JSONObject params = new JSONObject();
			params.put("sub_id", sub_id);
			params.put("tables", tables);
			params.put("orderStatus", status);
			params.put("workPlace", workPlace);
			params.put("genId", genId);
			params.put("genChangeId", changeId);
			params.put("orderID", order_id);
			params.put("time_ready", time_ready);
			params.put("buff_size", buff_size);
			params.put("last_check_time", lastCheckTime);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String serverResponse = GlobalSettings.ysApp.Server().postDataToServer("eMenu/get-order-monitor-android", params);
			return serverResponse;
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}

	}


	/**
	 * Builds one entry per requestData and sends them in a single status-3 request. Returns the
	 * raw reply.
	 */
	public String checkOrderMonitorDataStatus3(ArrayList<requestData> getData) throws Exception{

		String sub_id = Integer.toString(GlobalSettings.ysApp.getSubId());

		try{
			JSONObject params = new JSONObject();

			JSONArray dataObjects = new JSONArray();

			for(requestData data : getData) {
				JSONArray users = new JSONArray();
				// User rule: the entry's own users are used only when user filtering is on and the
				// entry comes from the sell module. If filtering is off or the list is empty, the
				// logged-in user id is added. Example: filter off gives [loginId]; filter on with
				// sell-module users [4,7] gives [4,7].
				if (GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor() && data.getFromSellModule()) {
					users = data.getUsers();
				}

				if (!GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor() || users.length() == 0){
					users.put(GlobalSettings.ysApp.getLogin_UserId());
				}

				JSONObject dataObject = new JSONObject();

				dataObject.put("users", users);
				dataObject.put("status", data.getStatus());
				dataObject.put("tables", data.getTables());
				dataObject.put("workPlace", "9999999999");
				dataObject.put("genId", data.getGenId());
				dataObject.put("changeId", data.getChangeId());
				params.put("order_id", data.getOrder_id());
				dataObject.put("time_ready", data.getTime_ready());
				dataObject.put("buff_size", data.getBuff_size());
				dataObject.put("lastCheckTime", data.getLastCheckTime());
				dataObject.put("isTabActive", true);
				dataObject.put("getData", true);

				dataObjects.put(dataObject);

			}
			params.put("data", dataObjects);
			params.put("sub_id", sub_id);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String serverResponse = GlobalSettings.ysApp.Server().postDataToServer("eMenu/check-order-monitor-android-status-3", params);
			return serverResponse;
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}

	}

	/**
	 * Sends all order monitor panels in one request, one data entry per requestData, and returns
	 * the raw reply. The shared fields are reset and System.gc() is requested before building.
	 * Only JSONException is caught and prefixed.
	 */
	public String getOrderMonitorDataAllInOne(ArrayList<requestData> getData) throws Exception{
		rDatagetOrderMonitorDataAllInOne = null;
		paramssgetOrderMonitorDataAllInOne = null;
		statusgetOrderMonitorDataAllInOne = null;
		users = null;
		workPlaces = null;
		System.gc();
		String sub_id = Integer.toString(GlobalSettings.ysApp.getSubId());

		try{
			rDatagetOrderMonitorDataAllInOne = new JSONArray();
			paramssgetOrderMonitorDataAllInOne = new JSONObject();
			for(requestData data : getData) {
				users = new JSONArray();
				workPlaces = new JSONArray();
				statusgetOrderMonitorDataAllInOne = new JSONObject();
				// Sell-module entries get users by the same rule as the status-3 request and an
				// empty workPlaces array.
				if(data.getFromSellModule()) {
					if (GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor()) {
						users = data.getUsers();
					}

					if (!GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor() || users.length() == 0) {
						users.put(GlobalSettings.ysApp.getLogin_UserId());
					}
				}

				// Other entries send an empty users array and their own work place list instead.
				if( !data.getFromSellModule())
				{
					workPlaces = data.getWorkPlaces();

				}

				statusgetOrderMonitorDataAllInOne.put("users", users);
				statusgetOrderMonitorDataAllInOne.put("tables", data.getTables());
				statusgetOrderMonitorDataAllInOne.put("status", data.getStatus());
				statusgetOrderMonitorDataAllInOne.put("workPlace", data.getWorkPlace());
				statusgetOrderMonitorDataAllInOne.put("workPlaces", workPlaces);
				statusgetOrderMonitorDataAllInOne.put("genId", data.getGenId());
				statusgetOrderMonitorDataAllInOne.put("changeId", data.getChangeId());
				paramssgetOrderMonitorDataAllInOne.put("order_id", data.getOrder_id());
				statusgetOrderMonitorDataAllInOne.put("time_ready", data.getTime_ready());
				statusgetOrderMonitorDataAllInOne.put("buff_size", data.getBuff_size());
				statusgetOrderMonitorDataAllInOne.put("lastCheckTime", data.getLastCheckTime());
				statusgetOrderMonitorDataAllInOne.put("isTabActive", true);
				statusgetOrderMonitorDataAllInOne.put("getData", true);



				rDatagetOrderMonitorDataAllInOne.put(statusgetOrderMonitorDataAllInOne);

			}
			paramssgetOrderMonitorDataAllInOne.put("data", rDatagetOrderMonitorDataAllInOne);
			paramssgetOrderMonitorDataAllInOne.put("sub_id", sub_id);
			paramssgetOrderMonitorDataAllInOne.put("validate", GlobalSettings.ysApp.getValidateData());


			String serverResponse = GlobalSettings.ysApp.Server().postDataToServer("eMenu/get-order-monitor-android-all-in-one", paramssgetOrderMonitorDataAllInOne);
			return serverResponse;
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}

	}

	/**
	 * Sets the partner of the current table's document. Without an open table, both terminal ids
	 * are sent as -1. Returns the server's error_text, or "" when it is empty. Any failure,
	 * including a missing error_text, is rethrown with the connection-failed prefix.
	 */
	public String setPartner(int partnerId, int docType, String docFromOrderEdit) throws Exception{


		try{
			JSONObject params = new JSONObject();
			JSONObject terminalInfo = new JSONObject();
			terminalInfo.put("kasadescr_id", SellData.getTableInfo() != null ? SellData.getTableInfo().getTableId() : -1);
			terminalInfo.put("account_id", SellData.getTableInfo() != null ? SellData.getTableInfo().getBillId() : -1);
			System.out.println(partnerId);
			JSONObject setPartner = new JSONObject();

			setPartner.put("id", partnerId);
			setPartner.put("moduleName", 0);
			setPartner.put("terminal_info", terminalInfo);
			setPartner.put("selbuy_object_id", 0);
			setPartner.put("distributor_id", 0);
			setPartner.put("doc_from_order_edit", docFromOrderEdit);

			params.put("sub_id", Integer.toString(GlobalSettings.ysApp.getSubId()));
			params.put("doctype", docType);
			params.put("SetPartner", setPartner);
			params.put("validate", GlobalSettings.ysApp.getValidateData());


			String ms = GlobalSettings.ysApp.Server().postDataToServer("set_partner", params);
			JSONObject oj = new JSONObject(ms);

			if (oj.getString("error_text").length() > 0)
				return oj.getString("error_text");
			else
				return "";
		}
		catch (Exception ex){
			throw new Exception(context.getString(R.string.server_connection_failed) + ex.getMessage());
		}
	}


	/**
	 * Adds a stock as a modifier of another item on the current table and bill. Returns true only
	 * when the raw reply is exactly "true", untrimmed. Only JSONException is caught; transport
	 * failures propagate as they are.
	 */
	public Boolean addAdditionalStocks(Long id, Long quantity, Long i_am_modifier_of,String comments) throws Exception{
		Boolean ret = false;
		try{
			JSONObject params = new JSONObject();

			JSONObject termnali = new JSONObject();
			termnali.put("kasadescr_id", SellData.getTableInfo().getTableId());
			termnali.put("account_id", SellData.getTableInfo().getBillId());

			params.put("terminal_info", termnali);
			params.put("stock_id",id);
			params.put("stock_id",id);
			params.put("i_am_modifier_of",i_am_modifier_of);
			params.put("quantity", quantity);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("eMenu/add_additional_stocks", params);
			return ms.equals("true");

		}
		catch (JSONException ex){
			throw new Exception(context.getString(R.string.server_connection_failed) + ex.getMessage());
		}
	}

	/**
	 * Returns the raw list of extra stocks for the given stock id.
	 */
	public String getAdditionalStocks(Integer id) throws Exception{
		try{
			JSONObject params = new JSONObject();

				params.put("stockId", id);
				params.put("validate", GlobalSettings.ysApp.getValidateData());

				return GlobalSettings.ysApp.Server().postDataToServer("eMenu/get_additional_stocks", params);
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}

	}
	/**
	 * Returns the raw list of working places for the e-menu. Only JSONException is caught.
	 */
	public String getWorkingPlaces() throws Exception{

		String sub_id = Integer.toString(GlobalSettings.ysApp.getSubId());
		try{
			JSONObject params = new JSONObject();
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			return GlobalSettings.ysApp.Server().postDataToServer("eMenu/get-working-places-android", params);
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}
	}

	/**
	 * Forwards every row, order and status argument unchanged and returns the raw reply from the
	 * order monitor removal call.
	 */
	public String removeItemFromOrderMonitor(long order_id, long rowId, long hasModificator, long sb_id, long orderStatus,long status1, long status2, long isFromSellBuff,long isRestoreStock, int workPlaceId) throws Exception{

		try{
			JSONObject params = new JSONObject();

			params.put("row_id", rowId);
			params.put("order_id", order_id);
			params.put("hasModificator", hasModificator);
			params.put("sb_id", sb_id);
			params.put("status1", status1);
			params.put("status2", status2);
			params.put("orderStatus", orderStatus);
			params.put("isFromSellBuff", isFromSellBuff);
			params.put("isRestoreStock", isRestoreStock);
			params.put("work_place_id", workPlaceId);
			params.put("validate", GlobalSettings.ysApp.getValidateData());


			return GlobalSettings.ysApp.Server().postDataToServer("eMenu/remove-item-order-monitor-android", params);
		}
		catch(JSONException e){
			throw new Exception(context.getString(R.string.server_connection_failed) + e.getMessage());
		}

	}

	/**
	 * Returns all subs as SubsData. A server Error is thrown, and Data is JSON text that is parsed
	 * again.
	 */
	public ArrayList<SubsData> getSubs() throws Exception{
		JSONObject params = new JSONObject();

		try{						
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetSubs", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));

				ArrayList<SubsData> arr = new ArrayList<SubsData>();
				for (int i = 0; i < ja.length(); i++){
					arr.add(new SubsData((JSONObject)ja.get(i)));
				}

				return arr;
			}
			else
				throw new Exception(err);			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns the trimmed raw warehouse and cash desk reply without parsing it.
	 */
	public String getSubsAndKasa() throws Exception{
		JSONObject params = new JSONObject();

		try{
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("warehouse/get-warehouse-and-kasa-data", params).trim();
			
			return ms;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}		
	}
	
	/**
	 * Never throws. A server Error and any exception both go into the message constructor of the
	 * result.
	 */
	public BankAccountsReturnData getBankAccounts() {
		JSONObject params = new JSONObject();

		try{						
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			String ms = GlobalSettings.ysApp.Server().postDataToServer("BankAccounts", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<BankAccountsData> arr = new ArrayList<>();
				for (int i = 0; i < ja.length(); i++){
					arr.add(new BankAccountsData((JSONObject)ja.get(i)));
				}

				return new BankAccountsReturnData(arr);
			}
			else
				throw new Exception(err);
		}
		catch(Exception e){
			return new BankAccountsReturnData(e.getMessage());
		}	
	}
	
	/**
	 * Syncs clients with the server and returns a cursor over the local clients that match filter.
	 * First it deletes local clients the server reports as gone, then it asks for rows newer than
	 * the stored version (or all rows on the first open), applies them and moves the version
	 * forward. Parse failures come back as an error result; earlier failures are thrown.
	 */
	public CursorReturnData getClients(String filter) throws Exception{
		String ms;
		String syncError = "";
		int localLastRowVersion = LocalDatabase.GetClientsLastRowVersion();

		try{			
			ArrayList<Integer> dataForDelete = checkClientsAvailability(localLastRowVersion);
			if (dataForDelete != null && dataForDelete.size() > 0)
				LocalDatabase.DeleteUnusedClients(dataForDelete);

			// Example: first open with a stored version of 500 sends 0 for a full load and clears
			// the flag, so the next call sends 500.
			int lastRowVersion = LoginActivity.isFirstOpen_get_clients ? 0 : localLastRowVersion;

			if (lastRowVersion == 0 && LoginActivity.isFirstOpen_get_clients)
				LoginActivity.isFirstOpen_get_clients = false;

			String serializedJson = JsonStream.serialize(new JSONModelBindings.ClientsSerializeModel(lastRowVersion, "",  GlobalSettings.ysApp.getValidateData()));
			ms = GlobalSettings.ysApp.Server().postDataToServer("Clients", serializedJson).trim();
			JSONObject jsonObject = new JSONObject();
			JSONArray recArr = new JSONArray();
			try {
				jsonObject = new JSONObject(ms);

				if (jsonObject.has("Error") && jsonObject.getString("Error").length() != 0) {
					return new CursorReturnData(jsonObject.getString("error"));
				}

				int newLastRowVersion = jsonObject.getInt("LastRowVersion");
				// Update false means nothing changed, so the local cursor is returned without
				// applying Data.
				if (jsonObject.has("Update") && jsonObject.getBoolean("Update") == false)
				{
					return new CursorReturnData(LocalDatabase.getClientsVals(filter), jsonObject.getString("error"));
				}

				recArr = jsonObject.getJSONArray("Data");

				if (recArr.length() > 0) {

					// The rows are applied with the version that was requested, which is 0 on a
					// full load. The stored version moves only when the server's version is
					// higher.
					LocalDatabase.UpdateClientDataFast(recArr, lastRowVersion);

					if (newLastRowVersion > lastRowVersion)
						LocalDatabase.UpdateClientsLastRowVersion(newLastRowVersion);

					return new CursorReturnData(LocalDatabase.getClientsVals(filter), jsonObject.getString("error"));
				}
				else
					return new CursorReturnData("");

			} catch (Exception ex) {
				ex.printStackTrace();
				syncError = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}

		return new CursorReturnData(syncError);
	}

	/**
	 * Asks which clients changed after the given version should be deleted locally, and returns
	 * their ids. The reply's single quotes are replaced with double quotes before jsoniter parses
	 * it. A server Error or a parse failure is printed and gives null, which getClients treats as
	 * nothing to delete.
	 */
	private ArrayList<Integer> checkClientsAvailability(int localLastRowVersion) throws Exception{
		try{
			String serializedJson = JsonStream.serialize(new JSONModelBindings.ClientsSerializeModel(localLastRowVersion, "",  GlobalSettings.ysApp.getValidateData()));
			String ms = GlobalSettings.ysApp.Server().postDataToServer("CheckClientsAvailability", serializedJson).trim().replace('\'', '\"');

			JsonIterator jsonIterator = JsonIterator.parse(ms);
			JSONModelBindings.JSONResponseClientsAvailabilityList serverResponse;

			try {
				serverResponse = jsonIterator.read(JSONModelBindings.JSONResponseClientsAvailabilityList.class);

				if (serverResponse.Error != null && !serverResponse.Error.isEmpty())
					throw new Exception(serverResponse.Error);

				return (ArrayList<Integer>) serverResponse.Data;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		catch(Exception ex){
			throw new Exception(ex.getMessage());
		}
		return  null;
	}
	
	/**
	 * Sends the edited client fields and the sales rep link. No validate token is sent. A
	 * non-empty error throws. Otherwise the result holds true.
	 */
	public ProxyReturnData<Boolean> updateClient(int cId, ClientData updatedData) throws Exception {
		JSONObject params = new JSONObject();

		try{			
			params.put("stk_idnumb", cId);
			params.put("sb_firmname", updatedData.getName());
			params.put("sb_molname", updatedData.getMol());
			params.put("sb_firmbulstat", updatedData.getBulstat());
			params.put("sb_firmdannumb", updatedData.getVatNo());
			params.put("sb_firmaddr", updatedData.getRegistrationAddress());
			params.put("sb_contaddress", updatedData.getContactAddress());
			params.put("make_sales_representative", updatedData.isSalesRep());
			JSONObject set_sales_representative = new JSONObject();
			set_sales_representative.put("id", updatedData.getWorksWithThisSalesRep());
			params.put("set_sales_representative", set_sales_representative);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("selbuy_edit", params).trim();
			JSONObject oj = new JSONObject(ms);

			if (oj.has("error") && !oj.getString("error").isEmpty())
				throw new Exception(oj.getString("error"));
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}

		return new ProxyReturnData<>(true);
	}

	/**
	 * Lists the objects of a partner as id, code, name and address. A non-empty error throws, and
	 * the JSON key names must match exactly or getString throws.
	 */
	public ProxyReturnData<ArrayList<ClientObject>> getClientObjects(int partnerId) throws Exception{
		JSONObject params = new JSONObject();
		ArrayList<ClientObject> returnDataList = new ArrayList<>();

		try{
			params.put("selbuy_id", partnerId);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("selbuy_objects_get", params).trim();
			JSONObject oj = new JSONObject(ms);

			if (oj.has("error") && !oj.getString("error").isEmpty())
				throw new Exception(oj.getString("error"));
			else
			{
				JSONArray jArr = oj.getJSONArray("selbuy_objects_information");
				JSONObject jo;
				for (int i = 0; i < jArr.length(); i++){
					jo = jArr.getJSONObject(i);

					returnDataList.add(new ClientObject(jo.getInt("id"), jo.getString("code"), jo.getString("name"), jo.getString("address")));
				}
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}

		return new ProxyReturnData<>(returnDataList);
	}

	/**
	 * Updates one client object by its id under the given partner. A non-empty error throws;
	 * otherwise the result holds true.
	 */
	public ProxyReturnData<Boolean> updateClientObject(int partnerId, ClientObject updatedData) throws Exception{
		JSONObject params = new JSONObject();

		try{
			params.put("id", updatedData.getId());
			params.put("partnerID", partnerId);
			params.put("name", updatedData.getName());
			params.put("code", updatedData.getCode());
			params.put("address", updatedData.getAddress());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("selbuy_objects_update", params).trim();
			JSONObject oj = new JSONObject(ms);

			if (oj.has("error") && !oj.getString("error").isEmpty())
				throw new Exception(oj.getString("error"));
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}

		return new ProxyReturnData<>(true);
	}

	/**
	 * Creates a client object. No id is sent, so the server assigns it. A non-empty error throws;
	 * otherwise the result holds true.
	 */
	public ProxyReturnData<Boolean> addClientObject(int partnerId, ClientObject newClientObject) throws Exception{
		JSONObject params = new JSONObject();

		try{
			params.put("partnerID", partnerId);
			params.put("name", newClientObject.getName());
			params.put("code", newClientObject.getCode());
			params.put("address", newClientObject.getAddress());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("selbuy_objects_add", params).trim();
			JSONObject oj = new JSONObject(ms);

			if (oj.has("error") && !oj.getString("error").isEmpty())
				throw new Exception(oj.getString("error"));
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}

		return new ProxyReturnData<>(true);
	}

	/**
	 * Deletes one object of the partner. A non-empty error throws; otherwise the result holds
	 * true.
	 */
	public ProxyReturnData<Boolean> deleteClientObject(int partnerId, int objectId) throws Exception{
		JSONObject params = new JSONObject();

		try{
			params.put("partnerID", partnerId);
			params.put("objectID", objectId);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("selbuy_objects_delete", params).trim();
			JSONObject oj = new JSONObject(ms);

			if (oj.has("error") && !oj.getString("error").isEmpty())
				throw new Exception(oj.getString("error"));
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}

		return new ProxyReturnData<>(true);
	}
	
	/**
	 * Loads the comments already attached to a buffer row. A server error is returned inside the
	 * result instead of being thrown.
	 */
	public CommentsReturnData GetStockCommentsInBuffer(int buffId) throws Exception{
		JSONObject params = new JSONObject();

		try{						
			params.put("buffID", buffId);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetStockCommentsInBuffer", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<CommentsData> arr = new ArrayList<>();
				for (int i = 0; i < ja.length(); i++){
					arr.add(new CommentsData((JSONObject)ja.get(i)));
				}

				return new CommentsReturnData(arr);
			}
			else
				return new CommentsReturnData(err);
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * allStocks sends stkId 0 instead of the stock's id, and skipIn is sent as show_all. The ids
	 * of already selected comments go along, and a null list sends an empty array. A server error
	 * is returned in the result.
	 */
	public CommentsReturnData getComments(int stockId, ArrayList<CommentsData> selectedComment, boolean allStocks, boolean skipIn) throws Exception 
	{
		JSONObject params = new JSONObject();
		
		try{						
			params.put("stkId", allStocks ? 0 : stockId);
			params.put("show_all", skipIn);
			JSONArray selComments = new JSONArray();
			
			if (selectedComment != null){
				for (CommentsData sb : selectedComment)	{
					selComments.put(sb.getId());
				}
			}
			
			params.put("selectedComments", selComments);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksComments", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<CommentsData> arr = new ArrayList<>();
				for (int i = 0; i < ja.length(); i++){
					arr.add(new CommentsData((JSONObject)ja.get(i)));
				}

				return new CommentsReturnData(arr);
			}
			else
				return new CommentsReturnData(err);
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns each bill of the table as id and total. The token goes under validationStr, not
	 * validate. A server error gives an empty list, the same as a table with no bills.
	 */
	public ArrayList<BillsAccountsData> getBillsInfo(int tableId, int totalAccounts) throws Exception{
		JSONObject params = new JSONObject();

		try{						
			params.put("totalAccounts", totalAccounts);
			params.put("tableId", tableId);			
			params.put("validationStr", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("BillAccountsData", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<BillsAccountsData> arr = new ArrayList<>();

				for (int i = 0; i < ja.length(); i++){
					JSONObject jo = (JSONObject)ja.get(i);
					arr.add(new BillsAccountsData(jo.getInt("Id"), jo.getDouble("Total")));
				}				
				return arr;
			}
			else
				return new ArrayList<>();			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns the sell options as name/value pairs, where the option's Value is stored as the id.
	 * A server error gives an empty list. lockAfterSummaryPrint reads from this list.
	 */
	public ArrayList<id_name_pair> getSellSettings() throws Exception {
		JSONObject params = new JSONObject();

		try{						
			params.put("validate", GlobalSettings.ysApp.getValidateData());
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetSellOptions", params).trim(); 
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				JSONArray ja = new JSONArray(checkString(oj.getString("Data")));
				ArrayList<id_name_pair>  arr = new ArrayList<id_name_pair> ();

				for (int i = 0; i < ja.length(); i++){
					JSONObject jo = (JSONObject)ja.get(i);
					arr.add(new id_name_pair(jo.getInt("Value"), jo.getString("Name"), null));
				}				
				return arr;
			}
			else
				return new ArrayList<id_name_pair>();
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}			
	}
	
	/**
	 * Returns the lock flag of the current table and bill. A server error is replaced by a fixed
	 * message.
	 */
	public boolean tableIsLocked() throws Exception 
	{
		JSONObject params = new JSONObject();

		try{						
			params.put("safe_id", SellData.getTableInfo().getTableId());
			params.put("account_id", SellData.getTableInfo().getBillId());
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("TableIsLocked", params).trim(); 
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
				return oj.getBoolean("Data");
			else
				throw new Exception(context.getString(R.string.err_get_table_info));			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Sets the lock flag of the current table and bill. An empty Error means success. Otherwise a
	 * fixed message is thrown instead of the server's text.
	 */
	public void setTableLockState(boolean value) throws Exception
	{
		JSONObject params = new JSONObject();
		
		try
		{
			params.put("safe_id", SellData.getTableInfo().getTableId());
			params.put("account_id", SellData.getTableInfo().getBillId());
			params.put("locked", value);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("ChangeTableStatus", params).trim();
						
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
			{
				boolean res = oj.getBoolean("Data");								
			}
			else
			{
				throw new Exception(context.getString(R.string.err_get_table_status));
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Scans the sell options for LockedAccountAfterMedialPrint and returns true only when its
	 * value is 1. A missing option or any failure gives false.
	 */
	public Boolean lockAfterSummaryPrint()
	{		
		try
		{
			for (id_name_pair nip : getSellSettings()){
				if (nip.getName().compareTo("LockedAccountAfterMedialPrint") == 0)
					return nip.getId() == 1;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * Asks whether the logged-in user may take over a table of userId. A server error is replaced
	 * by a fixed access message.
	 */
	public Boolean canTakeTableFromOther(int userId) throws Exception 
	{
		JSONObject params = new JSONObject();
		boolean res;

		try
		{						
			params.put("check_user", userId);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("CanTakeUserTable", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
				res = oj.getBoolean("Data");
			else
				throw new Exception(context.getString(R.string.err_get_access));			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
		return res;
	}
	
	/**
	 * Same pattern as canTakeTableFromOther, with no arguments besides the token.
	 */
	public Boolean canCreateNoFiscalDocs() throws Exception
	{
		JSONObject params = new JSONObject();
		boolean res;

		try
		{						
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("CanCreateNoFiscalDocs", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			if (err.compareTo("") == 0)
				res = oj.getBoolean("Data");
			else
				throw new Exception(context.getString(R.string.err_get_access));			
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
		return res;
	}	
	
	/**
	 * Sends the installed versionCode and returns the decoded APK bytes from Data. An empty Data
	 * returns a zero-length array, so callers should check the length before writing a file. Every
	 * failure is shown as a toast and rethrown.
	 */
	public byte[] createApkFile() throws Exception{
		JSONObject params = new JSONObject();

		try{						
			int version = GlobalSettings.ysApp.getPackageManager().getPackageInfo(GlobalSettings.ysApp.getPackageName(), 0).versionCode;			
			params.put("version", version);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("GetAndroidApk", params).trim();
			JSONObject oj = new JSONObject(ms);

			String err = checkString(oj.getString("Error"));
			// Only one specific server error (recognized by its hash code) stops the download
			if (err.compareTo("") != 0 && err.hashCode() == 1377098996)
				throw new Exception(err);

			// Other non-empty errors do not stop here; the method goes on to read Data.
			String data = checkString(oj.getString("Data"));

			if(data.isEmpty())
			{
				return new byte[0];
			}

			byte[] fileData = Base64.decode(data, Base64.DEFAULT);

			return fileData;
		}
		catch(Exception e){
			// The toast is posted to the main looper, because this may run on a background thread
			// where a toast cannot be shown directly.
			new Handler(Looper.getMainLooper()).post(() -> {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			});

			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Loads every stock group for module 0 and returns them split into pages by GroupsReturnData.
	 */
	public ArrayList<PageData> getGroups() throws Exception
	{
		JSONObject params = new JSONObject();

		try{			

			params.put("module", 0);
			params.put("validate", GlobalSettings.ysApp.getValidateData());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("get_all_stocks_group", params).trim();	
			JSONObject gro = new JSONObject(ms);

			GroupsReturnData md = new GroupsReturnData(gro); 
			
			return md.getPages();
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}		
	}
	
	/**
	 * Saves the selected groups on the server first and then replaces the local active groups. If
	 * the post throws, the local set is left unchanged. The reply itself is ignored.
	 */
	public void saveActiveGroups(ArrayList<Integer> selectedGroups) throws Exception{
		String serializedJson = JsonStream.serialize(new JSONModelBindings.ActiveGroupsSerializeModel(selectedGroups, GlobalSettings.ysApp.getValidateData()));
		String ms = GlobalSettings.ysApp.Server().postDataToServer("set_sell_stockgroups", serializedJson).trim();
		LocalDatabase.DeleteAllActiveGroups();
		LocalDatabase.InsActiveGroups(-1, selectedGroups);
	}

	/**
	 * The path is built as text, so Id 42 gives "OrdersDelivery/Order/42", and it is sent through
	 * the overload that takes only a path. A server Error is thrown as it is. A Data object that
	 * OrderDeliveryInfo cannot read is logged and thrown with a protocol-data prefix.
	 */
	public OrderDeliveryInfo OrderDeliveryInfo(final int Id) throws Exception {		
		String ms = String.format(GlobalSettings.currentLocale, "OrdersDelivery/%s/%d", "Order", Id);
						
		ms = GlobalSettings.ysApp.Server().postDataToServer(ms).trim();	
		JSONObject obj = new JSONObject(ms);

		String err = checkString(obj.getString("Error"));
		if (err.compareTo("") == 0)
		{
			try
			{
				return new OrderDeliveryInfo(obj.getJSONObject("Data"));
			}
			catch(Exception ex){
				Log.e("ERROR", ex.getMessage(), ex);
				String errMsg = context.getString(R.string.err_protocol_data) + " " + ex.getMessage();
				throw new Exception(errMsg);
			}
		}
		else	
			throw new Exception(err);
	}		
	
	/**
	 * Looks up one stock in a sub. A literal "null" reply returns null. Any failure returns an
	 * error object built with 1 and the message instead of throwing, so callers must check both
	 * cases.
	 */
	public GroupsDataServerB GetStockInfo(int stockBarcodeId, int sub_id) throws Exception{							
		try
		{				
			JSONObject params = new JSONObject();
			params.put("id", stockBarcodeId);
			params.put("sub_id", sub_id);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Stock", params).trim();
			if (ms.equals("null"))
				return null;
			
			JSONObject jodata = new JSONObject(ms);
			JSONArray jacomm = jodata.getJSONArray("comments");
			ArrayList<CommentsData> commentsData = new ArrayList<>();
			
			for(int i = 0; i < jacomm.length(); i++)
			{
				commentsData.add(new CommentsData(jacomm.getJSONObject(i)));
			}

			GroupsDataServerB gd = new GroupsDataServerB(
					jodata.getInt("stock_id"), jodata.getString("stk_name"), 1, jodata.getDouble("stk_sellprice"),
					1, jodata.getInt("stk_type"),
					jodata.getInt("required_modificator"), commentsData, jodata.getString("kat_number"), jodata.getString("location"), jodata.getInt("with_partida"),
					jodata.getInt("with_vhodyashtkontrol"));
		
			return gd;
		}
		catch (Exception ex){
			Log.e("ERROR", ex.getMessage(), ex);
			return new GroupsDataServerB(1, ex.getMessage());
		}	
	}
	
	/**
	 * Looks up a stock by barcode. priceIndex is sent only when it is not null. A literal "null"
	 * reply gives an empty result. Any error_text key throws, even an empty one. The returned
	 * quantity is multiplied by multiplyQuantity.
	 */
	public ProxyReturnData<StockInfoSimple> getStockInfo(String barcode, int subId, double multiplyQuantity, String priceIndex) throws Exception
	{
		try
		{				
			JSONObject params = new JSONObject();
			params.put("value", barcode);
			params.put("id", subId);

			if (priceIndex != null)
				params.put("priceIndex", priceIndex);
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/BarcodeSimple", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error_text"))
			{
				throw new Exception(context.getString(R.string.err_get_server_data2) + " /  " + jo.getString("error_text"));
			}
			else
			{			
				jo.put("Native_barcode", barcode); //add the native barcode

				double multQuan = multiplyQuantity;
				// Example: a reply quantity of "2.5" with a multiplier of 4 gives 10.0. A null
				// quantity becomes "", which parseDouble rejects, so the lookup fails.
				double quantity = Double.parseDouble(checkStringGlobal(jo.getString("quantity")));
				
				quantity = multQuan * quantity;
				
				return new ProxyReturnData<>(new StockInfoSimple(jo, quantity));
			}
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(ex.getMessage());
		}		
	}
	
	/**
	 * Looks up a barcode for a transfer between stores. revision_Price_info is sent only when it
	 * is not -1. A literal "null" reply gives an empty result, and a non-empty error throws with
	 * the server's text.
	 */
	public ProxyReturnData<TransferStockInfo> getTransferStockInfo(String barcode, int fromStoreId, int fromStoreIdReser, int toStoreId, int revivionPriceInfo) throws Exception
	{
		try
		{				
			JSONObject params = new JSONObject();
			params.put("barcode", barcode);
			params.put("stock_id", fromStoreId);
			params.put("from_store_id", fromStoreIdReser);
			params.put("to_store_id", toStoreId);
			
			if (revivionPriceInfo != -1) {
				params.put("revision_Price_info", revivionPriceInfo);
			}
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0) {
				throw new Exception(jo.getString("error"));
			} else {			
				return new ProxyReturnData<>(new TransferStockInfo(jo));
			}
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(ex.getMessage());
		}		
	}
	
	/**
	 * The warehouse comes from the accept-transfer settings, or from the current sub when that
	 * setting is negative. An empty PC_NAME is sent as -1. A "null" reply, a server error or an
	 * exception all come back as an error result and are never thrown.
	 */
	public ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>> getDocs_for_accept_transfer_strocks(Context context, String PC_NAME) {
		try {
			JSONObject params = new JSONObject();

			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("WAREHOUSE_ID", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("WAREHOUSE_ID", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}

			if (PC_NAME.length() > 0) {
				params.put("PROTOCOL_NUMBER", PC_NAME);
			} else {
				params.put("PROTOCOL_NUMBER", -1);
			}

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/get_documnets", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			if (jo.getString("error").compareTo("")==0){
				ArrayList<document_info_accept_trasnfer_stocks> arr = new ArrayList<>();
				JSONArray jArr = jo.getJSONArray("data");
				for (int i =0;i<jArr.length();i++){
					// Each document is built with the reply's error, which is "" at this point.
					arr.add(new document_info_accept_trasnfer_stocks(jArr.getJSONObject(i),jo.getString("error")));
				}
				return new ProxyReturnData<>(arr);
			}
			else
				return new ProxyReturnData<>(jo.getString("error"));
		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * Data is an array of arrays. Each inner array becomes one group list, keeping the server's
	 * grouping and order.
	 */
	public ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>> getStocks_for_accept_transfer_stocks(Context context, long doc_idnumb){
		try {
			JSONObject params = new JSONObject();
			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("warehouse_id", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("warehouse_id", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}

			params.put("STK_IDNUMB_DOC", doc_idnumb);
			params.put("ORDER_BY", GlobalSettings.AcceptStocksTransferSettings.getOrderBy());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/get_stocks", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			if (jo.getString("error").compareTo("")==0){
				JSONArray jarr = jo.getJSONArray("data");
				ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>> arr = new ArrayList<>();
				for (int i =0;i<jarr.length();i++){
					ArrayList<stocks_in_doc_accept_transfer_stocks> group = new ArrayList<>();
					for (int j =0;j<jarr.getJSONArray(i).length();j++) {
						group.add(new stocks_in_doc_accept_transfer_stocks(jarr.getJSONArray(i).getJSONObject(j),jo.getString("error")));
					}
					arr.add(group);
				}

				return new ProxyReturnData<>(arr);
			}
			else
				return new ProxyReturnData<>(jo.getString("error"));
		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * The warehouse rule is the same as above. The reply's error field is wrapped as it is, "" on
	 * success. A "null" reply and exceptions give a message instead of throwing.
	 */
	public ProxyReturnData<String> deleteStock_in_buff_for_accept_transfer_strocks(Context context, long buff_idnumb) throws Exception{
		try {
			JSONObject params = new JSONObject();
			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("warehouse_id", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("warehouse_id", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}

			params.put("STK_IDNUMB_SELLBUY", buff_idnumb);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/delete_stock_from_buffer", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			return new ProxyReturnData<>(jo.getString("error"));

		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * Stores the found and left quantities of one document line in the buffer. It returns the
	 * reply's error field wrapped, "" on success.
	 */
	public ProxyReturnData<String> insertStock_in_buff_for_accept_transfer_strocks(Context context, stocks_in_doc_accept_transfer_stocks stock) throws Exception{
		try {
			JSONObject params = new JSONObject();

			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("warehouse_id", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("warehouse_id", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}

			params.put("STK_IDNUMB_SELLBUY", stock.getSellbuy_id());
			params.put("FOUNDQ", stock.getQuantity_found());
			params.put("STK_IDNUMB_DOC", stock.getDoc_id());
			params.put("LEFTQ", stock.getQuantity_left());

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/insert_stock_in_buffer", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			return new ProxyReturnData<>(jo.getString("error"));

		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * Cancels a transfer document in the chosen warehouse. It returns the error field, or a
	 * message for a "null" reply or an exception.
	 */
	public ProxyReturnData<String> cancel_doc_accept_transfer_strocks(Context context, long doc_idnumb) {
		try {
			JSONObject params = new JSONObject();
			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("WAREHOUSE_ID", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("WAREHOUSE_ID", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}

			params.put("STK_IDNUMB_DOC", doc_idnumb);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/cancel_document", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			return new ProxyReturnData<>(jo.getString("error"));
		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * Finishes a transfer document in the same way as cancel, with the same warehouse rule and
	 * result form.
	 */
	public ProxyReturnData<String> finish_doc_accept_transfer_strocks(Context context, long doc_idnumb) {
		try {
			JSONObject params = new JSONObject();
			if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
				params.put("WAREHOUSE_ID", GlobalSettings.ysApp.getSubId());
			} else {
				params.put("WAREHOUSE_ID", GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
			}
			params.put("STK_IDNUMB_DOC", doc_idnumb);

			String ms = GlobalSettings.ysApp.Server().postDataToServer("accept_transfer_stocks/finish_document", params).trim();
			if (ms.equals("null"))
				return new ProxyReturnData<>("Възникна грешка при извличането на информацията. Проверете връзката със сървъра.");

			JSONObject jo = new JSONObject(ms);
			return new ProxyReturnData<>(jo.getString("error"));
		}
		catch (Exception ex) {
			return new ProxyReturnData<>(ex.getMessage());
		}
	}
	
	/**
	 * Returns one page of stocks whose names match the filter. A literal "null" reply gives an
	 * empty result. Every failure, including a server error_text, becomes the same generic
	 * message, so the server's text is not shown.
	 */
	public ProxyReturnData<StockInfoPagedResult> findStocksByName(int barcodeId, int subId, String filterByName, int page, int rowCount) throws Exception
	{
		try
		{				
			JSONObject params = new JSONObject();
			params.put("begin_row_number", barcodeId);
			params.put("sub_id", subId);
			params.put("from_store_id", subId);
			params.put("filter_stock_name", filterByName);
			params.put("rows_count", page);
			params.put("stocks_count", rowCount);
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoSearchByName", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error_text") && jo.getString("error_text").length() > 0)
			{
				throw new Exception(context.getString(R.string.err_get_server_data2));
			}
			else
			{			
				return new ProxyReturnData<>(new StockInfoPagedResult(jo));
			}
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Adds a scanned stock with its quantity, lot and best-before date to the transfer list. A
	 * "null" reply gives false. Errors are logged and replaced by the generic message.
	 */
	public ProxyReturnData<Boolean> addTransferStockInfo(TransferStockInfo stockInfo, double quantity, String lot) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("stock_id", stockInfo.getStockId());			
			params.put("quantity", quantity);
			params.put("partida", lot);
			params.put("bestbefore", stockInfo.getBestBefore());
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_add", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Changes the quantity and lot of a transfer list row by id, with the same result and error
	 * rules as the add call.
	 */
	public ProxyReturnData<Boolean> editTransferStockInfo(int id, double quantity, String lot) throws Exception 
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("id", id);
			params.put("quantity", quantity);
			params.put("partida", lot);
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_edit", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Removes a transfer list row by id, with the same result and error rules.
	 */
	public ProxyReturnData<Boolean> deleteTransferStockInfo(int id) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("id", id);			
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_delete", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Returns the whole current transfer list. A "null" reply gives an empty result, and errors
	 * become the generic message.
	 */
	public ProxyReturnData<ArrayList<TransferStockListEntry>> getTransferStockInfoData() throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_data", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else
			{				
				ArrayList<TransferStockListEntry> arr = new ArrayList<>();
				JSONArray jArr = jo.getJSONArray("data");
								
				for (int i = 0; i < jArr.length(); i++)
				{
					arr.add(new TransferStockListEntry(jArr.getJSONObject(i)));
				}
				
				return new ProxyReturnData<>(arr);
			}				
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Closes the transfer into a document of the given type with a note. Unlike its neighbours, it
	 * rethrows the original message, so the server's error text reaches the caller.
	 */
	public ProxyReturnData<Boolean> closeTransferStockInfo(int fromStoreId, int toStoreId, int docType, String docNote) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("from_store_id", fromStoreId);			
			params.put("to_store_id", toStoreId);
			params.put("typeexecute", docType);
			params.put("note", docNote);
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_close", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(ex.getMessage());
		}		
	}
	
	/**
	 * Cancels the whole transfer list. A "null" reply gives false, and errors become the generic
	 * message.
	 */
	public ProxyReturnData<Boolean> cancelTransferStockInfo() throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/StockInfoTransfer_cancel", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Adds a counted quantity to the revision. The two filter flags are sent as 1 or 0. A "null"
	 * reply gives false, and errors become the generic message.
	 */
	public ProxyReturnData<Boolean> revisionAdd(int subId, int stockId, double quantity, String lot, boolean isUserFilter, 
			boolean isPcnameFilter, int batchId) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("sub_id", subId);
			params.put("stock_id", stockId);			
			params.put("available_quantity", quantity);
			params.put("partida", lot);
			params.put("partida_id", batchId);
			params.put("isUserFilter", isUserFilter ? 1 : 0);
			params.put("isPcnameFilter", isPcnameFilter ? 1 : 0);
						
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_add", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Removes one revision row by id, with the same result and error rules as revisionAdd.
	 */
	public ProxyReturnData<Boolean> revisionDelete(int id) throws Exception 
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("id", id);			
									
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_delete", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Returns the revision rows for the sub with the same 1/0 filter flags. A "null" reply gives
	 * an empty result.
	 */
	public ProxyReturnData<RevisionData> revisionData(int subId, int revivionPriceInfo, boolean isUserFilter, boolean isPcnameFilter) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("sub_id", subId);
			params.put("revision_Price_info", revivionPriceInfo);
			params.put("isUserFilter", isUserFilter ? 1 : 0);
			params.put("isPcnameFilter", isPcnameFilter ? 1 : 0);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_data", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(new RevisionData(jo));				
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Returns each lot of the stock as its code and revision quantity. A "null" reply gives an
	 * empty result, and errors become the generic message.
	 */
	public ProxyReturnData<ArrayList<BatchInfo>> revisionGetBatchInfo(int stockId) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("id", stockId);
									
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_partida_info", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else
			{				
				ArrayList<BatchInfo> arr = new ArrayList<>();
				JSONArray jArr = jo.getJSONArray("data");
								
				for (int i = 0; i < jArr.length(); i++)
				{
					JSONObject batchJson = jArr.getJSONObject(i);
					arr.add(new BatchInfo(batchJson.getString("code"), batchJson.getDouble("revision_quantity")));
				}				
				
				return new ProxyReturnData<>(arr);
			}				
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
		
	/**
	 * Closes the revision for the sub. A "null" reply gives false, and errors become the generic
	 * message.
	 */
	public ProxyReturnData<Boolean> revisionClose(int subId, int revisionPriceInfo, boolean isUserFilter, boolean isPcnameFilter) throws Exception
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("sub_id", subId);
			params.put("revision_Price_info", revisionPriceInfo);
			params.put("isUserFilter", isUserFilter ? 1 : 0);
			params.put("isPcnameFilter", isPcnameFilter ? 1 : 0);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_close", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(jo.getString("error"));
			else							
				return new ProxyReturnData<>(true);				
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}										
	}
	
	/**
	 * Cancels the revision. Even a server error is replaced by the generic message before the
	 * catch handles it again.
	 */
	public ProxyReturnData<Boolean> revisionCancel(int subId, boolean isUserFilter, boolean isPcnameFilter) throws Exception 
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("sub_id", subId);
			params.put("isUserFilter", isUserFilter ? 1 : 0);
			params.put("isPcnameFilter", isPcnameFilter ? 1 : 0);
			
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/Revision_cancel", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>(false);
			
			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(context.getString(R.string.err_get_server_data2));
			else							
				return new ProxyReturnData<>(true);
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}

	/**
	 * Asks whether a module may be used and returns the server's allow flag. A "null" reply gives
	 * an empty result, and errors become the generic message.
	 */
	public ProxyReturnData<Boolean> isModuleAllowed(int module) throws Exception 
	{
		try
		{		
			JSONObject params = new JSONObject();
			params.put("module", module);
									
			String ms = GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/AllowModule", params).trim();							
			if (ms.equals("null"))
				return new ProxyReturnData<>();

			JSONObject jo = new JSONObject(ms);
			
			if (jo.has("error") && jo.getString("error").length() > 0)
				throw new Exception(context.getString(R.string.err_get_server_data2));
			else							
				return new ProxyReturnData<>(jo.getBoolean("allow"));				
		}
		catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_get_server_data2));
		}		
	}
	
	/**
	 * Returns the trimmed raw reply with no error handling, so JSON and transport failures reach
	 * the caller unchanged.
	 */
	public String getExtraAllwedSettings(int module) throws Exception
	{
		JSONObject params = new JSONObject();
		params.put("module", module);

		return GlobalSettings.ysApp.Server().postDataToServer("StocksInfo/getExtraAllwedSettings", params).trim();
	}
	
	/**
	 * Returns the distributors as id and name. An empty reply, or a data key that is missing or
	 * empty, gives an empty list instead of an error.
	 */
	public ProxyReturnData<ArrayList<SalesRep>> getSalesReps() throws Exception
	{
		JSONObject params = new JSONObject();
		ArrayList<SalesRep> returnDataList = new ArrayList<>();

		try{
			String ms = GlobalSettings.ysApp.Server().postDataToServer("get_DistributorInfo", params).trim();

			if (ms.isEmpty()){
				return new ProxyReturnData<>(returnDataList);
			}
			else {
				JSONObject oj = new JSONObject(ms);
				if(!oj.has("data") || oj.getJSONArray("data").length() <= 0) {
					return new ProxyReturnData<>(returnDataList);
				}

				JSONArray jArr = oj.getJSONArray("data");
				JSONObject jo;
				for (int i = 0; i < jArr.length(); i++){
					jo = jArr.getJSONObject(i);

					returnDataList.add(new SalesRep(jo.getInt("id"), jo.getString("name")));
				}
				return new ProxyReturnData<>(returnDataList);
			}
		}
		catch(Exception e){
			Log.e("ERROR", e.getMessage());
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Finds protocols by protocol id and throws a "not found" message when there are none.
	 */
	public ArrayList<protocol_data> getProtocolFromId(long protocol_id) throws Exception{
		ArrayList<protocol_data> protocols = getProtocols(protocol_id, "protocol_id");

		if (protocols.size() == 0){
			//noinspection ConstantConditions
			throw new Exception(context.getString(R.string.protocol_not_found_error));
		}
		else
			return protocols;
	}

	/**
	 * Same as getProtocolFromId, searched by protocol number, and it also throws when nothing is
	 * found.
	 */
	public ArrayList<protocol_data> getProtocolFromProtocolNumber(long protocol_number) throws Exception{
		ArrayList<protocol_data> protocols = getProtocols(protocol_number, "protocol_number");

		if (protocols.size() == 0){
			//noinspection ConstantConditions
			throw new Exception(context.getString(R.string.protocol_not_found_error));
		}
		else
			return protocols;
	}

	/**
	 * Search by client. An empty list is returned as it is, unlike the two methods above.
	 */
	public ArrayList<protocol_data> getProtocolsFromClient(long client_code) throws Exception{
		return getProtocols(client_code, "client_id");
	}

	/**
	 * Shared lookup for the three searches above. It uses the postDataToServer overload that takes
	 * the value, its key name and the path. The Error check comes before Data is read.
	 */
	private ArrayList<protocol_data> getProtocols(long id_value, String idType) throws Exception{
		String ms = GlobalSettings.ysApp.Server().postDataToServer(id_value, idType, "OrdersDelivery/Order").trim();
		JSONObject oj = new JSONObject(ms);

		checkForError(oj);
		JSONArray jArr = new JSONArray(checkString(oj.getString("Data")));
		ArrayList<protocol_data> pData = new ArrayList<>();
		JSONObject jo;
		for (int i = 0; i < jArr.length(); i++){
			jo = (JSONObject)jArr.get(i);
			pData.add(new protocol_data(jo));
		}

		return pData;
	}

	/**
	 * Loads the stock lines of a protocol. Toasts are posted to the main looper before and after
	 * parsing, so the caller may run on any thread. Every failure is logged and returned as a
	 * generic message.
	 */
	public ProxyReturnData<ArrayList<protocol_stock_data>> getProtocolItems(long protocol_id){
		try {
			String ms = GlobalSettings.ysApp.Server().postDataToServer(protocol_id, "protocol_id", "OrdersDelivery/OrderItems").trim();

			JSONObject oj = new JSONObject(ms);

			checkForError(oj);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> Toast.makeText(context, "Зареждане на стоки. Моля изчакайте ...", Toast.LENGTH_SHORT).show());

			JSONArray jArr = new JSONArray(checkString(oj.getString("Data")));
			ArrayList<protocol_stock_data> pData = new ArrayList<>();

			JSONObject jo;
			for (int i = 0; i < jArr.length(); i++){
				jo = (JSONObject) jArr.get(i);
				pData.add(new protocol_stock_data(jo));
			}

			handler.post(() -> Toast.makeText(context, "СТОКИТЕ ОТ ПРОТОКОЛА СА ЗАРЕДЕНИ", Toast.LENGTH_SHORT).show());

			return new ProxyReturnData<>(pData);
		}
		catch (Exception ex){
			Log.e("ERROR", ex.getMessage(), ex);
			return new ProxyReturnData<>(context.getString(R.string.err_get_server_data));
		}
	}

	/**
	 * Finishes a delivery protocol and returns the integer Data from the reply. Failures come back
	 * as a message with the exception text, not thrown.
	 */
	public ProxyReturnData<Integer> protocolCreate(JSONObject protocolData){
		try{
			String ms = GlobalSettings.ysApp.Server().postDataToServer("OrdersDelivery/Finish", protocolData).trim();
			JSONObject oj = new JSONObject(ms);

			checkForError(oj);

			return new ProxyReturnData<>(oj.getInt("Data"));
		}
		catch (Exception ex){
			Log.e("ERROR", ex.getMessage(), ex);
			return new ProxyReturnData<>(context.getString(R.string.err_get_server_data) + " " + ex.getMessage());
		}
	}

	/**
	 * Creates a barcode protocol. The reply is checked only for Error. Failures are rethrown with
	 * a protocol-create prefix.
	 */
	public void barcodeProtocolCreate(JSONObject barcodeProtocolData) throws Exception{
		try{
			String ms = GlobalSettings.ysApp.Server().postDataToServer("OrdersDelivery/BarcodeProtocolCreate", barcodeProtocolData).trim();
			JSONObject oj = new JSONObject(ms);

			checkForError(oj);
		}
		catch (Exception ex){
			Log.e("ERROR", ex.getMessage(), ex);
			throw new Exception(context.getString(R.string.err_protocol_create) + " " + ex.getMessage());
		}
	}

	/**
	 * Shared error check for the delivery calls: a non-empty Error is logged under the tag ERROR
	 * and thrown with the server's text.
	 */
	private void checkForError(JSONObject jo) throws Exception{
		String err = checkString(jo.getString("Error"));
		if (err.compareTo("") != 0){
			Log.e("ERROR", err);
			throw new Exception(err);
		}
	}

	/**
	 * Converts an array of Id/Name objects. A null array gives an empty list. Id arrives as text
	 * and is parsed, so a non-numeric or null Id throws.
	 */
	private ArrayList<id_name_pair> getListFromJson(JSONArray jArr) throws JSONException
	{
		ArrayList<id_name_pair> returnListItems = new ArrayList<>();
		
		if (jArr == null)
			return returnListItems;
				
		JSONObject jo;
		for (int i = 0; i < jArr.length(); i++){
			jo = (JSONObject)jArr.get(i);
			returnListItems.add(new id_name_pair(Integer.parseInt(checkString(jo.getString("Id"))), checkString(jo.getString("Name"))));
		}		
		
		return returnListItems;
	}
		
	/**
	 * Each saloon carries its tables as JSON text in TabelsData, whose own Data is more JSON text.
	 * Both are parsed, and the tables are attached to the saloon's pair with a null error.
	 */
	private ArrayList<id_name_pair> getListFromJsonSaloons(JSONArray jArr) throws JSONException
	{
		ArrayList<id_name_pair> tablesList = new ArrayList<>();
		
		if (jArr == null)
			return tablesList;
		
		JSONObject jo, odinObj;
		JSONArray ja;
		
		for (int i = 0; i < jArr.length(); i++){
			
			jo = (JSONObject)jArr.get(i);
			odinObj = new JSONObject(checkString(jo.getString("TabelsData")));
			ja = new JSONArray(checkString(odinObj.getString("Data")));
			
			ArrayList<TablesData> arr = new ArrayList<>();

			for (int j = 0; j < ja.length(); j++){
				arr.add(new TablesData((JSONObject)ja.get(j)));
			}
			
			tablesList.add(new id_name_pair(Integer.parseInt(checkString(jo.getString("Id"))), checkString(jo.getString("Name")), new TablesReturnData(arr, null)));
		}
		
		return tablesList;
	}
	
	/**
	 * Asks with a GET whether this device is registered on the login server and database. Missing
	 * settings throw IllegalArgumentException before any request. Otherwise failures never throw:
	 * a non-JSON reply becomes the error text, or "Unknown server error" when the reply is empty.
	 */
	public CheckRegistrationReturnData isDeviceRegistered(CharSequence deviceName)
	{
		String ms = "";
		CheckRegistrationReturnData returnData;
		
		if (GlobalSettings.ServerSettings.getIpAddress().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_server_address_na));
		}

		if (GlobalSettings.LoginSettings.getDbPath().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_login_database_na));
		}
		
		try
		{
			Map<String, String> map = new HashMap<>(); 	
			
			map.put("loginServer", GlobalSettings.ServerSettings.getIpAddress());
			map.put("loginDatabase", GlobalSettings.LoginSettings.getDbPath());
			map.put("deviceName", deviceName.toString());
			
			ms = GlobalSettings.ysApp.Server().getDataFromServer("AndroidRegistration", map);
							
			JSONObject oj = new JSONObject(ms);
			
			String err = checkString(oj.getString("error"));
			
			// Success also reports whether the device is in the registration scheme, which the
			// two-argument failure constructor does not carry.
			if (err.compareTo("") == 0)
				returnData = new CheckRegistrationReturnData(oj.getBoolean("registered"), "", oj.getBoolean("inRegistrationScheme"));
			else 
				throw new Exception(err);			
		}
		catch  (JSONException ex)
		{
			returnData = new CheckRegistrationReturnData(false, ms.isEmpty() ? "Unknown server error" : ms);
		}
		catch  (Exception ex)
		{
			returnData = new CheckRegistrationReturnData(false, ex.getMessage());
		}
				
		return returnData;
	}
	
	/**
	 * Registers the device with a POST to the same endpoint. The preconditions, result and error
	 * rules are the same as isDeviceRegistered.
	 */
	public CheckRegistrationReturnData registerDevice(CharSequence deviceName)
	{
		String ms = "";
		JSONObject params = new JSONObject();
		CheckRegistrationReturnData returnData;
		
		if (GlobalSettings.ServerSettings.getIpAddress().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_server_address_na));
		}

		if (GlobalSettings.LoginSettings.getDbPath().isEmpty()){
			throw new IllegalArgumentException(context.getString(R.string.err_login_database_na));
		}
		
		try
		{
			params.put("loginServer", GlobalSettings.ServerSettings.getIpAddress());
			params.put("loginDatabase", GlobalSettings.LoginSettings.getDbPath());
			params.put("deviceName", deviceName.toString());
			
			ms = GlobalSettings.ysApp.Server().postDataToServer("AndroidRegistration", params).trim();
							
			JSONObject oj = new JSONObject(ms);
			
			String err = checkString(oj.getString("error"));
			
			if (err.compareTo("") == 0){
				returnData = new CheckRegistrationReturnData(oj.getBoolean("registered"), "", oj.getBoolean("inRegistrationScheme"));
			}
			else 
				throw new Exception(err);			
		}
		catch  (JSONException ex)
		{
			returnData = new CheckRegistrationReturnData(false, ms.isEmpty() ? "Unknown server error" : ms);
		}
		catch  (Exception ex)
		{
			returnData = new CheckRegistrationReturnData(false, ex.getMessage());
		}
				
		return returnData;
	}
}
