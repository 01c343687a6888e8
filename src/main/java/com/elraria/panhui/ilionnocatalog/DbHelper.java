package com.elraria.panhui.ilionnocatalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The local catalog: a SQLite file in the app's database folder, filled from the shop's stock
 * system. Every call opens its own connection; getDb hands one to the caller, who closes it.
 */
public class DbHelper {

    public static final String DB_NAME = "ilionnostock.db";

    private static final String STOCK_COLUMNS = "Style, bar_code, Retail_Price, ItemName, Purity, Category";

    /**
     * Opens the catalog, creating its tables when they are absent. Text columns default to '' and
     * number columns to 0, so every column reads back as a non-null string.
     */
    public static SQLiteDatabase getDb() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MainActivity.myContext.getDatabasePath(DB_NAME), null);
        db.execSQL("create table if not exists ILIONNOSTOCK (Style text default '', bar_code text default '', " +
                "Retail_Price numeric default 0, ItemName text default '', Purity text default '', Color text default '', " +
                "D_purity text default '', Cut text default '', Girth numeric default 0, GoldWeight numeric default 0, " +
                "Qty numeric default 0, StoreName text default '', Category text default '', Stoneweight numeric default 0, " +
                "Stoneqty numeric default 0, Certno text default '', Total_Weight numeric default 0, Stockin text default '', " +
                "StoreStockin text default '', Stonename text default '', Brandname text default '')");
        db.execSQL("create table if not exists CUSTOMER (vipNo text default '', CrmCardNo text default '', " +
                "custCnName text default '', custPhone text default '', custClassId text default '', shopId text default '', " +
                "custEnName text default '', custEmail text default '')");
        return db;
    }

    /**
     * An exact bar code wins; otherwise every row whose bar code or style contains the text. When
     * nothing matches, one line with an empty batch id is returned.
     */
    public static List<InvoiceLineObject> getBatchInfo(String text) {
        List<InvoiceLineObject> lines = new ArrayList<>();
        SQLiteDatabase db = getDb();
        Cursor c = db.rawQuery("select " + STOCK_COLUMNS + " from ILIONNOSTOCK where bar_code = ?", new String[]{text});
        if (c.getCount() == 0) {
            c.close();
            c = db.rawQuery("select " + STOCK_COLUMNS + " from ILIONNOSTOCK where bar_code like ? or Style like ?",
                    new String[]{"%" + text + "%", "%" + text + "%"});
        }
        while (c.moveToNext()) {
            String itemName = c.getString(3);
            lines.add(new InvoiceLineObject(c.getString(1), c.getString(0), c.getString(2), c.getString(4),
                    itemName, c.getString(5), 1, c.getDouble(2), itemName,
                    String.format("%s %s %s", c.getString(0), itemName, c.getString(4)).trim()));
        }
        c.close();
        db.close();
        if (lines.isEmpty()) {
            lines.add(new InvoiceLineObject("", "", "", "", "", "", 0, 0, "", ""));
        }
        return lines;
    }

    public static String getItemId(String batchId) {
        String itemId = "";
        SQLiteDatabase db = getDb();
        Cursor c = db.rawQuery("select Style from ILIONNOSTOCK where bar_code = ?", new String[]{batchId});
        if (c.moveToFirst()) {
            itemId = c.getString(0);
        }
        c.close();
        db.close();
        return itemId;
    }

    /**
     * Customers whose name, phone, VIP number or card number contains the text; "" gives all.
     */
    public static ArrayList<CustomerObject> getFilteredCustomer(String text) {
        ArrayList<CustomerObject> customers = new ArrayList<>();
        String like = "%" + text + "%";
        SQLiteDatabase db = getDb();
        Cursor c = db.rawQuery("select vipNo, CrmCardNo, custCnName, custPhone, custClassId, shopId, custEnName, custEmail " +
                        "from CUSTOMER where custCnName like ? or custEnName like ? or custPhone like ? or vipNo like ? or CrmCardNo like ?",
                new String[]{like, like, like, like, like});
        while (c.moveToNext()) {
            CustomerObject customer = new CustomerObject();
            customer.vipNo = c.getString(0);
            customer.CrmCardNo = c.getString(1);
            customer.custCnName = c.getString(2);
            customer.custPhone = c.getString(3);
            customer.custClassId = c.getString(4);
            customer.shopId = c.getString(5);
            customer.custEnName = c.getString(6);
            customer.custEmail = c.getString(7);
            customers.add(customer);
        }
        c.close();
        db.close();
        return customers;
    }

    public static ArrayList<String> getMetalToneAdapter() {
        return getDistinct("Purity");
    }

    public static ArrayList<String> getProductShapeAdapter() {
        return getDistinct("Stonename");
    }

    public static ArrayList<String> getCollectionAdapter() {
        return getDistinct("Brandname");
    }

    /**
     * The sorted, non-empty values of one catalog column.
     */
    static ArrayList<String> getDistinct(String column) {
        ArrayList<String> values = new ArrayList<>();
        SQLiteDatabase db = getDb();
        Cursor c = db.rawQuery("select distinct " + column + " from ILIONNOSTOCK where " + column + " != '' order by " + column, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        db.close();
        return values;
    }

    /**
     * The catalog: one item a batch, its quantity summed over the shops; the filter is a list of
     * " and ..." clauses from SearchActivity.getFilter.
     */
    public static List<ItemObject> getCatalog(String filter) {
        return getItems("select bar_code, Style, ItemName, Retail_Price, sum(Qty) from ILIONNOSTOCK where 1 = 1"
                + filter + " group by bar_code order by bar_code", null);
    }

    /**
     * Bar code to quantity of one shop's stock. It also fills InventoryCountActivity.itemObjectMap,
     * which the stock take mail reads for the details of missing batches.
     */
    public static HashMap<String, Double> getInventory(String shopId) {
        HashMap<String, Double> inventory = new HashMap<>();
        InventoryCountActivity.itemObjectMap = new HashMap<>();
        for (ItemObject item : getItems("select bar_code, Style, ItemName, Retail_Price, Qty from ILIONNOSTOCK where StoreName = ?",
                new String[]{shopId})) {
            inventory.put(item.batchId, item.qty);
            InventoryCountActivity.itemObjectMap.put(item.batchId, item);
        }
        return inventory;
    }

    // Rows of bar code, style, item name, price and quantity as items
    private static List<ItemObject> getItems(String sql, String[] args) {
        List<ItemObject> items = new ArrayList<>();
        SQLiteDatabase db = getDb();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            ItemObject item = new ItemObject(false, c.getString(0), c.getDouble(3), c.getString(1));
            item.itemName = c.getString(2);
            item.qty = c.getDouble(4);
            items.add(item);
        }
        c.close();
        db.close();
        return items;
    }

    /**
     * Moves fromDir + name into toDir (both ending in "/"), creating toDir first.
     */
    public static boolean moveFile(String fromDir, String name, String toDir) {
        new File(toDir).mkdirs();
        File target = new File(toDir + name);
        target.delete();
        return new File(fromDir + name).renameTo(target);
    }
}
