/*
 * Plain holder of a shop's contact details and its sales-tax name, id and rate, with no behaviour;
 * strings start null and salesTax starts at zero.
 */
package com.elraria.panhui.ilionnocatalog;

public class ShopInfoObject {
    public String address;
    public String companyName;
    public String phone;
    public String fax;
    public String email;
    public String website;
    public String salesTaxName;
    public String salesTaxId;
    public double salesTax;
    public String tp_address;
    public String tp_companyName;
}
