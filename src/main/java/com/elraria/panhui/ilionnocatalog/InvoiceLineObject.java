/*
 * Holds one invoice line: batch and item data, quantity, a price converted by the current
 * invoice's exchange and discount rates, and the line amount. The price and amount setters round
 * to cents, qtyChanged and priceChanged recompute the amount from qty and price, and compare
 * checks the fields for equality.
 */
package com.elraria.panhui.ilionnocatalog;

public class InvoiceLineObject {
    public String batchId;
    public String itemId;
    public String metalTone;
    public String category;
    public String description;
    public double qty;
    public double price;
    public double lineAmount;
    public boolean selected;

    public String itemName;
    public String fullDesc;
    public String codePrice;
    /**
     * The price exactly as passed to the constructor, before conversion.
     */
    public double cPrice;

    /**
     * Leaves every field at its Java default.
     */
    public InvoiceLineObject(){}

    public InvoiceLineObject (String batchId, String itemId, String codePrice, String metalTone,
                              String description, String category, double qty, double price, String itemName, String fullDesc) {
        this.batchId = batchId;
        this.itemId = itemId;
        this.metalTone = metalTone;
        this.category = category;
        this.description = description;
        this.codePrice = codePrice;
        cPrice = price;
        // Needs PosActivity.curInvoice to be set. The result is rounded to cents: a price of
        // 10.333 with both rates at 1 gives 1033.3, which rounds to 1033 and is stored as 10.33.
        // lineAmount stays 0 until qtyChanged or priceChanged is called.
        this.price = Math.round(PosActivity.curInvoice.exchRate * price * PosActivity.curInvoice.discountRate * 100) / 100.0;

        this.qty = qty;
        this.itemName = itemName;
        this.fullDesc = fullDesc;
    }

    public String getFullDesc() {
        return fullDesc;
    }

    public void setFullDesc(String fullDesc) {
        this.fullDesc = fullDesc;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCodePrice() {
        return codePrice;
    }

    public void setCodePrice(String codePrice) {
        this.codePrice = codePrice;
    }

    public double getcPrice() {
        return cPrice;
    }

    public void setcPrice(double cPrice) {
        this.cPrice = cPrice;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getMetalTone() {
        return metalTone;
    }

    public void setMetalTone(String metalTone) {
        this.metalTone = metalTone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(double lineAmount) {
        this.lineAmount = Math.round(100 * lineAmount)/100.0;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = Math.round(100 * price)/100.0;
    }

    /**
     * Unlike setLineAmount, this product is not rounded, so qty 3 at price 0.1 gives
     * 0.30000000000000004.
     */
    public void qtyChanged() {
        lineAmount = qty * price;
    }

    public void priceChanged() {
        lineAmount = qty * price;
    }

    /**
     * Returns false when the other object's runtime class differs, then compares every field
     * except selected. Doubles must match exactly, and the string fields of this line must not be
     * null.
     */
    public boolean compare(InvoiceLineObject _obj) {
        if (!_obj.getClass().equals(this.getClass()) ) {
            return false;
        }
        if (!batchId.equals(_obj.batchId)) return false;
        if (!itemId.equals(_obj.itemId)) return false;
        if (!metalTone.equals(_obj.metalTone)) return false;
        if (!category.equals(_obj.category)) return false;
        if (!description.equals(_obj.description)) return false;
        if (!itemName.equals(_obj.itemName)) return false;
        if (!fullDesc.equals(_obj.fullDesc)) return false;
        if (!codePrice.equals(_obj.codePrice)) return false;
        if (cPrice != _obj.cPrice) return false;

        if (price != _obj.price) return false;
        if (qty != _obj.qty) return false;
        if (lineAmount != _obj.lineAmount) return false;

        return true;
    }

}
