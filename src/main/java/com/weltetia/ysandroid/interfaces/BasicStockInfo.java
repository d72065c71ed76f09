/*
 * Read-only view of a stock item: ids, barcode and mask, batch and expiry dates, flags,
 * quantities, last delivery price, location, names and address.
 */
package com.weltetia.ysandroid.interfaces;

import java.util.Date;

public interface BasicStockInfo {
    int getId();
    int getStkId();
    String getMainBarcode();
    String getBarcodeMask();
    int getActive_partida();
    int getActive_vhodiashtcontrol();
    String getConsignment();
    Date getManufactureDate();
    Date getExpirationDate();
    int getDelivery_forbiden();
    Date getExpiration_date_from_file();
    double getQuantity();
    double getQuantity_in_small_pack();
    double getLastDeliveryPrice();
    String getLocation();
    String getStkName();
    String getAdress();
}
