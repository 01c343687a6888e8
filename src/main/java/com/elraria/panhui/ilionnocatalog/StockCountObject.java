/*
 * Holds one stock count: who took it, a signature, start and end times as text and as Date, a
 * status starting at "open", an initially empty on-hand quantity map, and remainQty starting at
 * zero.
 */
package com.elraria.panhui.ilionnocatalog;

import java.util.Date;
import java.util.HashMap;

public class StockCountObject {
    public String shopId;

    public String takerName;
    public String signatureData;
    public String timeStartStr;
    public String timeEndStr;
    public String status;
    public HashMap<String, Double> onHandStockMap;
    public Double remainQty;

    public Date timeStart, timeEnd;

    public StockCountObject() {
        status = "open";
        onHandStockMap = new HashMap<>();
        remainQty = 0.0;
    }
}
