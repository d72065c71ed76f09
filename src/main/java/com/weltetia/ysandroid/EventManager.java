/*
 * Wraps registration with the default EventBus and defines the event objects posted through it.
 * Subscribe and Unsubscribe check isRegistered first, so calling them twice neither registers an
 * object twice, which EventBus rejects with an exception, nor unregisters an object that is not
 * registered. ClientEvent is posted by the client list with id 0 and an empty name when the sale's
 * client is cleared.
 */
package com.weltetia.ysandroid;

import android.content.Context;

import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

//***************************************************************************************
public class EventManager {


    public static void Subscribe(Context context) {
        if (!EventBus.getDefault().isRegistered(context))  // Subscribe
        {
            EventBus.getDefault().register(context);
        }
    }

    public static void Unsubscribe(Context context) {

        if (EventBus.getDefault().isRegistered(context)) // UNSubscribe
        {
            EventBus.getDefault().unregister(context);
        }
    }


    //***********************************************************************************
    public static class ClientEvent {
        /**
         * Final fields set once in the constructor, so an event's values cannot change after it is
         * posted.
         */
        final int clientId;
        final String clientName;

        public ClientEvent(int clientId, String clientName) {
            this.clientId = clientId;
            this.clientName = clientName;
        }

        public int getClientId() {
            return clientId;
        }

        public String getClientName() {
            return clientName;
        }
    }

    //***********************************************************************************
    public static class BarcodeEvent {
        final String barcode;

        public BarcodeEvent(String barcode) {
            this.barcode = barcode;
        }

        public String getBarcode() {
            return barcode;
        }
    }

    //***********************************************************************************
    public static class ProtocolSelectionEvent implements Serializable {
        /**
         * id, number and items are fixed at construction; the client fields start as 0 and "" and
         * change only through setClient_Info.
         */
        private final long id;
        private final long number;
        /**
         * The list is stored and returned as the same reference, so changes made by the sender or
         * a receiver are seen by both.
         */
        private final ArrayList<protocol_stock_data> items;
        /**
         * Defaults to true; only the four-argument constructor can set it to false.
         */
        private boolean clearStocks = true;
        private int client_id;
        private String client_name;


        public ProtocolSelectionEvent(long id, long number, ArrayList<protocol_stock_data> items) {
            this.id = id;
            this.number = number;
            this.items = items;
            this.client_id = 0;
            this.client_name = "";
        }

        public ProtocolSelectionEvent(long id, long number, ArrayList<protocol_stock_data> items, boolean clearStocks) {
            // Delegates so the client fields get their defaults before clearStocks is overridden.
            this(id, number, items);
            this.clearStocks = clearStocks;
        }

        public long getId() {
            return id;
        }

        public long getNumber() {
            return number;
        }

        public boolean isClearStocksActive() {
            return clearStocks;
        }

        public ArrayList<protocol_stock_data> getItems() {
            return items;
        }

        public void setClient_Info(int client_id, String client_name) {
            this.client_id = client_id;
            this.client_name = client_name;
        }

        public int getClientId() {
            return client_id;
        }

        public String getClientName() {
            return client_name;
        }
    }

    /**
     * Carries one flag telling subscribers whether the sale buffer was refreshed because a good
     * was added.
     */
    public static class SaleBufferRefresh {
        private final boolean goodAdded;

        public SaleBufferRefresh(boolean goodAdded) {
            this.goodAdded = goodAdded;
        }

        public boolean isGoodAdded() {
            return this.goodAdded;
        }
    }
}
