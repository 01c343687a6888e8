/*
 * Holds the advanced-search criteria that SearchActivity edits and getFilter reads. An empty
 * string means a text criterion is unused, and -1 in a range means that range applies no
 * condition. SearchActivity writes -1 back whenever a slider covers its whole span.
 */
package com.elraria.panhui.ilionnocatalog;

public class SearchObject {
    public String           sItemId;
    public boolean          sCertification;
    public String           sCertId;
    public String           sCollection;    //brand name
    public int              sCodePriceMin;
    public int              sCodePriceMax;
    public double           sCenterStoneMin;
    public double           sCenterStoneMax;
    public double           sSizeStoneMin;
    public double           sSizeStoneMax;
    public String           sMetalTone;     //purity
    public String           sProductShape;  //stonename

    public SearchObject() {
        sItemId = "";
        sCertification = false;
        sCertId = "";
        sCollection = "";
        sCodePriceMin = -1;
        sCodePriceMax = -1;
        sCenterStoneMin = -1;
        sCenterStoneMax = -1;
        sSizeStoneMin = -1;
        sSizeStoneMax = -1;
        sMetalTone = "";
        sProductShape = "";
    }
}
