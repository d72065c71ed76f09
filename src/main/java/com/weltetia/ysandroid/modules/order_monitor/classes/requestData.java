/*
 * Carries the parameters of one order monitor request: status, ids, work place, buffer size, two
 * timestamps and JSON arrays of tables, users and work places. Both constructors fill the arrays
 * from GlobalSettings and always add the logged-in user id to the users array. Any exception while
 * building them replaces all three with fallbacks: an empty tables array, a users array holding
 * only the login id, and a work places array of [0]. The setters for the arrays follow the same
 * fallbacks one array at a time.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import com.weltetia.ysandroid.application.GlobalSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class requestData  {

    /**
     * Computed once when the class loads, 43200000000 ms before that moment; the no-argument
     * constructor uses it for both timestamps.
     */
    private static final Date check_time = new Date(new Date().getTime() - 43200000000L);

    public int status;
    public  long genId;
    public long changeId;
    /**
     * The no-argument constructor overwrites this with the value from getWorkPlaceStatus0().
     */
    public long order_id = 0;
    public long workPlace;
    public int buff_size;
    public String lastCheckTime ;
    public String time_ready;
    public boolean fromSellModule = false;
    public JSONArray tables;
    public JSONArray users ;
    public JSONArray workPlaces ;

    public void setBuff_size(int buff_size) {
        this.buff_size = buff_size;
    }

    public void setChangeId(long changeId) {
        this.changeId = changeId;
    }

    public void setGenId(long genId) {
        this.genId = genId;
    }

    public void setLastCheckTime(String lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public void setOrder_id(long order_id) {
        this.order_id = order_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public void setTables(JSONArray tables) {
        // A null argument reloads the tables from settings, an empty setting string becomes an
        // empty array, and a string that fails to parse gives an empty array too.
        if (tables == null) {

            String ddd =  GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
            if ("".equals(ddd))
                ddd = "[]";

            try {
                this.tables = new JSONArray(ddd);
            }catch (Exception e)
            {
                this.tables= new JSONArray();
            }
        }
        else
            this.tables = tables;
    }
    public void setUsers(JSONArray users) {
        // A null argument rebuilds the list from the settings filter plus the login id; if that
        // throws, the array holds only the login id.
        if  (users==null)
        {
            try {
                this.users = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
                this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            }catch (Exception e)
            {
                this.users = new JSONArray();
                this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            }
        }
        else
            this.users = users;
    }
    public void setWorkPlaces(String workPlaces) {
        // A null or unparsable string gives [0]. For example "[3,5]" becomes [3,5], while "abc"
        // becomes [0].
        if  (workPlaces==null)
        {
            this.workPlaces = new JSONArray();
            this.workPlaces.put(0);
        }
        else {
            try {
                this.workPlaces = new JSONArray(workPlaces);
            } catch (Exception e) {
                this.workPlaces = new JSONArray();
                this.workPlaces.put(0);
            }
        }
    }


    public void setTime_ready(String time_ready) {
        this.time_ready = time_ready;
    }

    public void setWorkPlace(long workPlace) {
        // Only the value 99999999 is replaced, by the setting from getWorkPlaceStatus2(); any
        // other value is stored as given.
        if (workPlace != 99999999L)
        this.workPlace = workPlace;
        else
            this.workPlace=  Long.valueOf(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2().intValue());
    }

    public requestData() {
        status = 0;
        genId = 0;
        changeId = 0;
        order_id = Long.valueOf(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0().intValue());
        workPlace = workPlace;
        buff_size = buff_size;
        // Both timestamps use the local-time pattern yyyy-MM-dd'T'HH:mm:ss with no zone suffix.
        time_ready = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(check_time);
        lastCheckTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(check_time);

        String ddd =  GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
        if ("".equals(ddd))
            ddd = "[]";
        // The three arrays are built in one try block, so a failure while reading users also
        // discards tables that had already parsed.
        try {
            this.tables = new JSONArray(ddd);
            this.users = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
            this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            this.workPlaces = new JSONArray();
            this.workPlaces.put(0);
        }catch (Exception e) {
            this.tables = new JSONArray();
            this.users = new JSONArray();
            this.workPlaces = new JSONArray();
            this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            this.workPlaces.put(0);
        }
    }

    // a workPlace of 0 is replaced by 9999999999
    public requestData(boolean fromSellModule, int status, long genId, long changeId, long workPlace, int buff_size, Date time_ready, Date last_check_time, long order_id, String workPlaces)
    {
        this.fromSellModule = fromSellModule;
        this.status = status;
        this.genId = genId;
        this.changeId = changeId;
        this.order_id = order_id;
        if (workPlace == 0)
            workPlace= 9999999999L;
        this.workPlace = workPlace;
        this.buff_size = buff_size;
        // Each call builds a new SimpleDateFormat, so no formatter is shared between threads.
        this.time_ready = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(time_ready);
        this.lastCheckTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(last_check_time);

        String ddd =  GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
        if ("".equals(ddd))
            ddd = "[]";
        try {

            this.tables = new JSONArray(ddd);
            this.users = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
            this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            // The work places come from the caller's string; if it does not parse, the catch below
            // also resets tables and users.
            this.workPlaces = new JSONArray(workPlaces);
        }catch (Exception e) {
            this.tables = new JSONArray();
            this.users = new JSONArray();
            this.users.put(GlobalSettings.ysApp.getLogin_UserId());
            this.workPlaces = new JSONArray();
            this.workPlaces.put(0);
        }
    }

    public long getOrder_id() {
        return order_id;
    }

    public long getWorkPlace() {
        return workPlace;
    }

    public String getLastCheckTime() {
        return lastCheckTime;
    }

    public String getTime_ready() {
        return time_ready;
    }

    public int getBuff_size() {
        return buff_size;
    }

    public int getStatus() {
        return status;
    }

    public JSONArray getTables() {
        return tables;
    }

    public JSONArray getUsers() {
        return users;
    }
    public JSONArray getWorkPlaces() {
        return workPlaces;
    }

    public boolean getFromSellModule() {
        return fromSellModule;
    }

    public long getChangeId() {
        return changeId;
    }

    public long getGenId() {
        return genId;
    }


    public void setFromModule(boolean val)
    {
        fromSellModule =val;
    }


}
