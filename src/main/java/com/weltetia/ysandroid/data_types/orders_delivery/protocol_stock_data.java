/*
 * Holds one stock line of a delivery protocol and implements BasicStockInfo, so lines can be built
 * from one another through the copy constructor. A line is made empty, copied from any
 * BasicStockInfo, or parsed from a JSON object, and the last two first run the empty constructor
 * so that any field they do not set keeps its default. Three quantities are kept apart: the
 * ordered and delivered amounts arrive from JSON, while quantity starts at zero for a JSON line
 * and changes only through setQuantity or addQuantity, which both pass the result through
 * GlobalFuncs.round with precision 3. The class is Serializable.
 */
package com.weltetia.ysandroid.data_types.orders_delivery;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.interfaces.BasicStockInfo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class protocol_stock_data implements Serializable, BasicStockInfo {
	private int id;
	/**
	 * Starts at -1 in every constructor and changes only through setRowId.
	 */
	private int	rowId;
	private int	stk_id;					// Ид на стоката
	private String mainBarcode;			// Баркод на стоката
	private String scannedBarcode;		// Баркод на стоката
	private String stk_name;				// Име на стоката
	private double ordered_quantity;	// Количество от поръчаното
	private int sub_id;
	private String note;				// Забележка
	private double delivered_quantity;	// Доставено количество
	private double quantity;			// Количество, ако е записана в мобилното
	private String barcode_mask;		// Баркод маска на стоката
	private boolean isCountable;		// Флаг за нескладируема стока
	private String consignment;			// Сериен номер
	private Date expirationDate;		// Дата на годност
    /**
     * No constructor assigns this field, so it stays null, the Java default, until
     * setManufactureDate is called.
     */
    private Date   manufactureDate;
	private Date expiration_date_from_file;		// Дата на годност
	private double quantity_in_small_pack;			// Количество в малка опаковка
	private int active_partida;		// флаг за автоматична обработка на партидите от тази партида стока
	private int active_vhodiashtcontrol;		// флаг за автоматична обработка на входящ контрол от тази партида стока
	private String adress;				// Адрес
	private String location;			// Локация
	private int delivery_forbiden;		// Флаг - стоката е забранена за доставка
	private double last_delivery_price;			// Последна доставна цена
	
	public protocol_stock_data() {
		this.id = 0;
		this.rowId = -1;
		this.stk_id = 0;
		this.mainBarcode = "";
		this.scannedBarcode = "";
		this.stk_name = "";
		this.ordered_quantity = 0;
		this.sub_id = 0;
		this.note = "";
		this.delivered_quantity = 0;
		this.quantity = 0;
		this.barcode_mask = "";
		this.isCountable = false;
		this.consignment = "";
		this.expirationDate = null;
		this.expiration_date_from_file = null;
		this.quantity_in_small_pack = 0.0;
		this.active_partida = 0;
		this.active_vhodiashtcontrol = 0;
		this.adress = "";
		this.location = "";
		this.delivery_forbiden = 0;
		this.last_delivery_price = 0.0;
	}
	
	/**
	 * The source's quantity becomes quantity, not ordered_quantity. rowId, scannedBarcode,
	 * ordered_quantity, sub_id, note, delivered_quantity, isCountable and manufactureDate are not
	 * copied and keep the values set by this(). A null stockinfo throws NullPointerException at
	 * the first getter call.
	 */
	public protocol_stock_data(BasicStockInfo stockinfo) {
		this();

		this.id 					= stockinfo.getId();
		this.stk_id 				= stockinfo.getStkId();
		this.mainBarcode 			= stockinfo.getMainBarcode();
		this.stk_name 				= stockinfo.getStkName();
		this.quantity 				= stockinfo.getQuantity();
		this.barcode_mask 			= stockinfo.getBarcodeMask();
		this.consignment 			= stockinfo.getConsignment();
		this.expirationDate 		= stockinfo.getExpirationDate();
		this.expiration_date_from_file = stockinfo.getExpiration_date_from_file();
		this.quantity_in_small_pack = stockinfo.getQuantity_in_small_pack();
		this.active_partida 		= stockinfo.getActive_partida();
		this.active_vhodiashtcontrol= stockinfo.getActive_vhodiashtcontrol();
		this.adress 				= stockinfo.getAdress();
		this.location 				= stockinfo.getLocation();
		this.delivery_forbiden 		= stockinfo.getDelivery_forbiden();
		this.last_delivery_price 	= stockinfo.getLastDeliveryPrice();
	}
	
	/**
	 * Every key read below must be present, and each numeric one must parse, or the call throws
	 * and no object is returned. Consignment, the dates, quantity_in_small_pack, the two active
	 * flags and delivery_forbiden are not read and keep their defaults.
	 */
	public protocol_stock_data(JSONObject json_object) throws Exception {
		this();

		if (json_object == null) {
			throw new Exception("JSON object is not valid");
		}
		
		this.id = Integer.parseInt(MethodProxy.checkStringGlobal(json_object.getString("id")));
		this.stk_id = Integer.parseInt(MethodProxy.checkStringGlobal(json_object.getString("stk_id")));
		this.mainBarcode = MethodProxy.checkStringGlobal(json_object.getString("barcode"));
		this.stk_name = MethodProxy.checkStringGlobal(json_object.getString("stk_name"));
		// The JSON key "quantity" holds the ordered amount. The working quantity field stays 0
		// until it is set on the device.
		this.ordered_quantity = Double.parseDouble(MethodProxy.checkStringGlobal(json_object.getString("quantity")));
		this.sub_id = Integer.parseInt(MethodProxy.checkStringGlobal(json_object.getString("sub_id")));
		this.note = MethodProxy.checkStringGlobal(json_object.getString("note"));
		this.delivered_quantity = Double.parseDouble(MethodProxy.checkStringGlobal(json_object.getString("delivered_quantity")));
		this.barcode_mask = MethodProxy.checkStringGlobal(json_object.getString("barcode_mask"));
		// Boolean.parseBoolean never throws: it yields true only for "true" in any letter case,
		// and false for any other text.
		this.isCountable = Boolean.parseBoolean(MethodProxy.checkStringGlobal(json_object.getString("is_countable")));
		this.adress = MethodProxy.checkStringGlobal(json_object.getString("adress"));
		this.location = MethodProxy.checkStringGlobal(json_object.getString("location"));
		// The price comes from the key "last_buy_price", not from a key named after the field.
		this.last_delivery_price = Double.parseDouble(MethodProxy.checkStringGlobal(json_object.getString("last_buy_price")));
	}
	
	/**
	 * 
	 * @return ID на стоката
	 */
	
	@Override
	public int getId() {
		return id;
	}
	
	public int getRowId() {
		// Returns -1 until setRowId has been called, whichever constructor built the object.
		return rowId;
	}
	
	@Override
	public int getStkId() {
		return stk_id;
	}
	
	/**
	 * 
	 * @return баркод на стоката
	 */
	
	@Override
	public String getMainBarcode() {
		return mainBarcode;
	}
	
	/**
	 * 
	 * @return баркод маска на стоката
	 */
	
	@Override
	public String getBarcodeMask() {
		return barcode_mask;
	}
	
	/**
	 * 
	 * @return Име на стоката
	 */

	@Override
	public String getStkName() {
		return stk_name;
	}
	
	/**
	 * 
	 * @return количество, ако е вече записано в мобилното
	 */

	@Override
	public double getQuantity() {
		return quantity;
	}
	
	/**
	 * 
	 * @return Количество от поръчаното в офиса
	 */

	public double getOrderedQuantity() {
		return ordered_quantity;
	}
	
	public int getSubId() {
		return sub_id;
	}
	
	/**
	 * 
	 * @return Забележка към стоката
	 */
	public String getNote() {
		return note;
	}
	
	/**
	 * 
	 * @return Изпълнено количество (получено в офиса)
	 */
	
	public double getDeliveredQuantity() {
		return delivered_quantity;
	}
	
	public void setQuantity(double quantity) {
		// The given value is replaced, not added to, and is passed through GlobalFuncs.round with
		// precision 3 before it is stored.
		this.quantity = GlobalFuncs.round(quantity, 3);
	}
	
	public void addQuantity(double quantity) {
		// The sum is computed first and only then passed to GlobalFuncs.round with precision 3, so
		// each call rounds the running total once instead of rounding the increment alone.
		this.quantity = GlobalFuncs.round(this.quantity + quantity, 3);
	}

	/**
	 * 
	 * @return TRUE - ако стоката е нескладируема; FALSE - ако стоката е складоцруема
	 */
	
	public boolean isCountable() {
		return isCountable;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}
	
	public void setStk_id(int stk_id) {
		this.stk_id = stk_id;
	}
	
	public void setMainBarcode(String mainBarcode) {
		this.mainBarcode = mainBarcode;
	}
	
	public void setStk_name(String stk_name) {
		this.stk_name = stk_name;
	}
	
	/**
	 * Unlike setQuantity, this and the other plain setters below store the value exactly as given,
	 * with no rounding.
	 */
	public void setOrdered_quantity(double ordered_quantity) {
		this.ordered_quantity = ordered_quantity;
	}
	
	public void setSub_id(int sub_id) {
		this.sub_id = sub_id;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setDelivered_quantity(double delivered_quantity) {
		this.delivered_quantity = delivered_quantity;
	}

	public void setBarcode_mask(String barcode_mask) {
		this.barcode_mask = barcode_mask;
	}

	public void setCountable(boolean isCountable) {
		this.isCountable = isCountable;
	}

	public String getScannedBarcode() {
		// No constructor assigns this field: it is "" until setScannedBarcode is called, and it is
		// apart from mainBarcode.
		return scannedBarcode;
	}

	public void setScannedBarcode(String scannedBarcode) {
		this.scannedBarcode = scannedBarcode;
	}

	@Override
	public String getConsignment() {
		return consignment;
	}

	public void setConsignment(String consignment) {
		this.consignment = consignment;
	}

	@Override
	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	@Override
	public Date getManufactureDate() {
		// Returns null unless setManufactureDate was called, since none of the constructors assign
		// the field.
		return manufactureDate;
	}

	public void setManufactureDate(Date manufactureDate) {
		this.manufactureDate = manufactureDate;
	}

	@Override
	public Date getExpiration_date_from_file() {
		return expiration_date_from_file;
	}

	public void setExpiration_date_from_file(Date expiration_date_from_file) {
		this.expiration_date_from_file = expiration_date_from_file;
	}

	@Override
	public int getActive_partida() {
		return active_partida;
	}

	public void setActive_partida(int active_partida) {
		this.active_partida = active_partida;
	}

	@Override
	public int getActive_vhodiashtcontrol() {
		return active_vhodiashtcontrol;
	}

	public void setActive_vhodiashtcontrol(int active_vhodiashtcontrol) {
		this.active_vhodiashtcontrol = active_vhodiashtcontrol;
	}

	@Override
	public double getQuantity_in_small_pack() {
		// Only the copy constructor or setQuantity_in_small_pack sets this value. A line parsed
		// from JSON returns 0.0.
		return quantity_in_small_pack;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getAdress() {
		return adress;
	}

	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public double getLastDeliveryPrice() {
		return last_delivery_price;
	}
	
	public void setLastDeliveryPrice(double price) {
		last_delivery_price = price;
	}

	public void setQuantity_in_small_pack(double quantity_in_small_pack) {
		this.quantity_in_small_pack = quantity_in_small_pack;
	}

	@Override
	public int getDelivery_forbiden() {
		// Only the copy constructor or setDelivery_forbiden sets this flag. A line parsed from
		// JSON returns 0.
		return delivery_forbiden;
	}
	
	public void setDelivery_forbiden(int delivery_forbiden) {
		this.delivery_forbiden = delivery_forbiden;
	}

}
