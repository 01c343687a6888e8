/*
 * Plain holder of one customer's codes, names, phone, email, class and shop as public strings.
 */
package com.elraria.panhui.ilionnocatalog;

public class CustomerObject {
    public String vipNo;
    public String CrmCardNo;
    public String custCnName;
    public String custPhone;
    public String custClassId;
    public String shopId;

    public String custEnName;
    public String custEmail;
}
