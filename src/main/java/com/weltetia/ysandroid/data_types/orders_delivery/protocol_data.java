/*
 * Turns one JSON object into a protocol record holding its id, protocol number, note and client id
 * and name, and throws if the object is null or a field is missing or not numeric where a number
 * is needed. The active flag is never read from JSON: it starts false and changes only through
 * setActive.
 */
package com.weltetia.ysandroid.data_types.orders_delivery;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONObject;

public class protocol_data {
	private long id;						// Ид - ключ в основна БД
	private long protocol;				// Протоколи номер
	private String note;				// Забележка
	private boolean active;			// Флаг Активен
	private int client_id;
	private String client_name;

	public protocol_data(JSONObject json_object) throws Exception {
		// Defaults are set first, but no half-built object is ever returned, because any later
		// failure throws out of the constructor.
		id = 0;
		protocol = 0;
		note = "";
		active = false;
		client_id = 0;
		client_name = "";

		if (json_object == null) {
			throw new Exception("Json object is not valid");
		}
		
		// The id field is a long, but the value is parsed with Integer.parseInt, so an id above
		// the int range throws NumberFormatException.
		this.id = Integer.parseInt(MethodProxy.checkStringGlobal(json_object.getString("id")));
		// The protocol number is parsed as a long, so it takes the full long range.
		this.protocol = Long.parseLong(MethodProxy.checkStringGlobal(json_object.getString("protocol_number")));
		this.note = MethodProxy.checkStringGlobal(json_object.getString("note"));

		this.client_id = Integer.parseInt(MethodProxy.checkStringGlobal(json_object.getString("client_id")));
		this.client_name = MethodProxy.checkStringGlobal(json_object.getString("client_name"));
	}

	public long getId() {
		return id;
	}

	public long getProtocol() {
		return protocol;
	}

	public String getNote() {
		return note;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getClientName() {
		return client_name;
	}

	public int getClientId() {
		return client_id;
	}

}
