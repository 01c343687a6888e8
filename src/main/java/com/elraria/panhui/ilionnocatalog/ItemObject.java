/*
 * Holds a catalog item's batch id, name, quantity, price and item id, plus a photo-selection flag
 * that setSelect flips.
 */
package com.elraria.panhui.ilionnocatalog;

public class ItemObject {
    public boolean photoSelected;
    public String batchId;
    public String itemName;
    public Double qty;
    public Double price;
    public String itemId;

    public ItemObject() {}

    public ItemObject(boolean _selected, String _batchId, Double _price, String _itemId) {
        this.photoSelected = _selected;
        this.batchId = _batchId;
        this.price = _price;
        this.itemId = _itemId;
    }

    /**
     * Each call inverts the flag, so two calls restore the original state.
     */
    public void setSelect() {
        photoSelected = !photoSelected;
    }
}
