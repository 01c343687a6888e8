/*
 * Shows an advanced-search form, fills it from the search object shared with MainActivity, and
 * when the start button is pressed writes the form back into that object and closes. getFilter
 * then turns the same object into SQL conditions. Each condition is prefixed with " and ", so
 * callers append the result to an existing condition. The static mySearchingData is the shared
 * state: it is assigned only in onCreate, so getFilter depends on the activity having been created
 * first. Empty strings and -1 range bounds mean a criterion is off.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class SearchActivity extends Activity
{
    /**
     * Holds the same reference as MainActivity.searchingData once onCreate runs, so writes in the
     * click handler change that shared object directly; it is null before then.
     */
    private static SearchObject mySearchingData;

    /**
     * Slider bounds. The max values also mark the open-ended top bucket in getFilter, where a
     * range collapsed onto the max becomes a strict greater-than.
     */
    final static double CENTERSTONEMIN      = 0;
    final static double CENTERSTONEMAX      = 2.5F;
    final static double SIZESTONEMAX        = 5.0F;
    /**
     * The price slider snaps both thumbs to multiples of this step.
     */
    final static int CODEPRICESTEP          = 200;
    final static int CODEPRICEMAX           = 80000;

    /**
     * Placeholder entries put at index 0 of each spinner; choosing one stores an empty string,
     * which getFilter treats as no filter on that column.
     */
    final static String METALTONE           = "[选择金属色调]";
    final static String PRODUCTSHAPE        = "[选择石类]";
    final static String COLLECTION          = "[选择品牌类]";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_advance);

        mySearchingData = MainActivity.searchingData;

        EditText etSearch = findViewById(R.id.etSearchItemId);
        etSearch.setText(mySearchingData.sItemId);

        final EditText etSearchCertId = findViewById(R.id.etSearchCertId);
        etSearchCertId.setText(mySearchingData.sCertId);

        final CheckBox cbSearchCert = findViewById(R.id.cbSearchCertification);
        cbSearchCert.setChecked(mySearchingData.sCertification);
        // Only toggles whether the certificate number can be edited; the checkbox value itself is
        // read when the search starts.
        cbSearchCert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                etSearchCertId.setEnabled(isChecked);
            }
        });

        // Each spinner lists database values with its placeholder first, then selects the saved
        // value, which must equal a list entry exactly to be found.
        Spinner spMetalTone = findViewById(R.id.spinnerMetalTone);
        ArrayList<String> spinMetalToneArray = DbHelper.getMetalToneAdapter();
        if (spinMetalToneArray != null) {
            spinMetalToneArray.add(0, METALTONE);
            ArrayAdapter<String> spinMetalToneArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinMetalToneArray);
            spMetalTone.setAdapter(spinMetalToneArrayAdapter);
        }
        int idx = spinMetalToneArray.indexOf(mySearchingData.sMetalTone);
        spMetalTone.setSelection(idx);

        Spinner spProductShape = findViewById(R.id.spinnerProductShape);
        ArrayList<String> spinProductShapeArray = DbHelper.getProductShapeAdapter();
        if (spinProductShapeArray != null) {
            spinProductShapeArray.add(0, PRODUCTSHAPE);
            ArrayAdapter<String> spinProductShapeArrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinProductShapeArray);
            spProductShape.setAdapter(spinProductShapeArrayAdapter);
        }
        idx = spinProductShapeArray.indexOf(mySearchingData.sProductShape);
        spProductShape.setSelection(idx);

        Spinner spCollection = findViewById(R.id.spinnerCollection);
        ArrayList<String> spinArray = DbHelper.getCollectionAdapter();
        if(spinArray != null) {
            spinArray.add(0, COLLECTION);
            ArrayAdapter<String> spinArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, spinArray);
            spCollection.setAdapter(spinArrayAdapter);
        }
        int idx1 = spinArray.indexOf(mySearchingData.sCollection);
        spCollection.setSelection(idx1);

        // define range seek bar
        final RangeSeekBar rsbCodePrice = findViewById(R.id.rangeSeekBarCodePrice);
        rsbCodePrice.setRangeValues(0, CODEPRICEMAX);
        // Saved bounds are restored only when they are not the -1 sentinel; otherwise the thumbs
        // keep the full 0..80000 span.
        if(mySearchingData.sCodePriceMin >= 0 || mySearchingData.sCodePriceMax >=0) {
            rsbCodePrice.setSelectedMinValue(mySearchingData.sCodePriceMin);
            rsbCodePrice.setSelectedMaxValue(mySearchingData.sCodePriceMax);
        }
        rsbCodePrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // Integer division truncates, so with a step of 200 a thumb at 12345 snaps to
                // 12200 and one at 199 snaps to 0.
                bar.setSelectedMinValue(((int)minValue/CODEPRICESTEP)*CODEPRICESTEP);
                bar.setSelectedMaxValue(((int)maxValue/CODEPRICESTEP)*CODEPRICESTEP);
            }
        });

        final RangeSeekBar rsbCtrStn = findViewById(R.id.rangeSeekBarCtrStn);
        // Unlike the price bar, no listener snaps the stone weight values, so any double in range
        // can be stored.
        rsbCtrStn.setRangeValues(CENTERSTONEMIN, CENTERSTONEMAX);
        if(mySearchingData.sCenterStoneMin >= 0 || mySearchingData.sCenterStoneMax >=0) {
            rsbCtrStn.setSelectedMinValue(mySearchingData.sCenterStoneMin);
            rsbCtrStn.setSelectedMaxValue(mySearchingData.sCenterStoneMax);
        }

        final RangeSeekBar rsbSizeStn = findViewById(R.id.rangeSeekBarSizeStn);
        rsbSizeStn.setRangeValues(0.0, SIZESTONEMAX);
        if(mySearchingData.sSizeStoneMin >= 0 || mySearchingData.sSizeStoneMax >=0) {
            rsbSizeStn.setSelectedMinValue(mySearchingData.sSizeStoneMin);
            rsbSizeStn.setSelectedMaxValue(mySearchingData.sSizeStoneMax);
        }

        Button btnStartSearch = findViewById(R.id.buttonStartSearch);
        // Copies every widget back into the shared object, then finishes so the caller can build
        // its query through getFilter.
        btnStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etSearch = findViewById(R.id.etSearchItemId);
                mySearchingData.sItemId = etSearch.getText().toString();
                mySearchingData.sCertification = cbSearchCert.isChecked();
                // The certificate number is taken only when the box is checked; otherwise the old
                // sCertId stays, but getFilter ignores it in that case.
                if(mySearchingData.sCertification)
                    mySearchingData.sCertId = etSearchCertId.getText().toString();
                mySearchingData.sMetalTone = spMetalTone.getSelectedItem().toString();
                if(mySearchingData.sMetalTone == METALTONE)
                    mySearchingData.sMetalTone = "";
                mySearchingData.sProductShape = spProductShape.getSelectedItem().toString();
                if(mySearchingData.sProductShape == PRODUCTSHAPE)
                    mySearchingData.sProductShape = "";
                mySearchingData.sCollection = spCollection.getSelectedItem().toString();
                if(mySearchingData.sCollection == COLLECTION)
                    mySearchingData.sCollection = "";
                // A selection covering the whole slider is stored as -1/-1 so no price condition
                // is produced; for example 0..80000 stores -1 and -1, while 0..20000 stores 0 and
                // 20000.
                if((rsbCodePrice.getSelectedMinValue().intValue() == rsbCodePrice.getAbsoluteMinValue().intValue())
                        && (rsbCodePrice.getSelectedMaxValue().intValue() == rsbCodePrice.getAbsoluteMaxValue().intValue())) {
                    mySearchingData.sCodePriceMin = -1;
                    mySearchingData.sCodePriceMax = -1;
                }
                else {
                    mySearchingData.sCodePriceMin = rsbCodePrice.getSelectedMinValue().intValue();
                    mySearchingData.sCodePriceMax = rsbCodePrice.getSelectedMaxValue().intValue();
                }
                // Same rule for centre stone weight: full span 0..2.5 means no condition.
                if((rsbCtrStn.getSelectedMinValue().doubleValue() == rsbCtrStn.getAbsoluteMinValue().doubleValue())
                        && (rsbCtrStn.getAbsoluteMaxValue().doubleValue() == rsbCtrStn.getSelectedMaxValue().doubleValue())) {
                    mySearchingData.sCenterStoneMin = -1;
                    mySearchingData.sCenterStoneMax = -1;
                }
                else {
                    mySearchingData.sCenterStoneMin = rsbCtrStn.getSelectedMinValue().doubleValue();
                    mySearchingData.sCenterStoneMax = rsbCtrStn.getSelectedMaxValue().doubleValue();
                }
                // Same rule for the size slider over 0..5.0.
                if((rsbSizeStn.getSelectedMinValue().doubleValue() == rsbSizeStn.getAbsoluteMinValue().doubleValue())
                        && (rsbSizeStn.getSelectedMaxValue().doubleValue() == rsbSizeStn.getAbsoluteMaxValue().doubleValue())) {
                    mySearchingData.sSizeStoneMin = -1;
                    mySearchingData.sSizeStoneMax = -1;
                }
                else {
                    mySearchingData.sSizeStoneMin = rsbSizeStn.getSelectedMinValue().doubleValue();
                    mySearchingData.sSizeStoneMax = rsbSizeStn.getSelectedMaxValue().doubleValue();
                }
                // Closing the activity returns control to the screen that opened it, with the
                // shared object already updated.
                SearchActivity.this.finish();
            }
        });
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal.
    private static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    //Combine expression to create filter.
    public static String getFilter() {
        // Collects one condition per active criterion. For example, item id "AB" alone gives " and
        // (style like '%AB%' or bar_code like '%AB%')", and no active criteria give an empty
        // string.
        List<String> searchList = new ArrayList<String>();
        searchList.clear();
        String rClause = "";

        // The item id matches as a substring of either the style or the bar code column.
        if(mySearchingData.sItemId.length() > 0)
            searchList.add("(style like '%"+escapeSql(mySearchingData.sItemId)+"%' or bar_code like '%"+escapeSql(mySearchingData.sItemId)+"%')");

        if(mySearchingData.sCertification) {
            // A checked box alone requires a non-empty certificate number; a typed number further
            // narrows it by substring.
            searchList.add("Certno != ''");
            if(mySearchingData.sCertId.length() > 0)
                searchList.add("Certno like '%"+escapeSql(mySearchingData.sCertId)+"%'");
        }

        // Spinner choices match their columns exactly.
        if(mySearchingData.sMetalTone.length() > 0)
            searchList.add("Purity = '"+escapeSql(mySearchingData.sMetalTone)+"'");

        if(mySearchingData.sProductShape.length() > 0)
            searchList.add("Stonename = '"+escapeSql(mySearchingData.sProductShape)+"'");

        if(mySearchingData.sCollection.length() > 0)
            searchList.add("Brandname = '"+escapeSql(mySearchingData.sCollection)+"'");

        // Equal bounds at 80000 become "Retail_price > 80000", equal bounds elsewhere, such as
        // 5000, become an equality, and otherwise an inclusive range like "(Retail_price >= 1000
        // and Retail_price <= 5000)".
        if(mySearchingData.sCodePriceMin >= 0 || mySearchingData.sCodePriceMax >= 0) {
            if(mySearchingData.sCodePriceMin == mySearchingData.sCodePriceMax) {
                if(mySearchingData.sCodePriceMin == CODEPRICEMAX)
                    searchList.add(String.format("Retail_price > %d", mySearchingData.sCodePriceMin));
                else
                    searchList.add(String.format("Retail_price = %d", mySearchingData.sCodePriceMin));
            }
            else
                searchList.add(String.format("(Retail_price >= %d and Retail_price <= %d)", mySearchingData.sCodePriceMin, mySearchingData.sCodePriceMax));
        }

        // Same three cases with three decimals: 0.5..1.25 gives "(StoneWeight >= 0.500 and
        // StoneWeight <= 1.250)" and 2.5..2.5 gives "StoneWeight > 2.500".
        if(mySearchingData.sCenterStoneMin >= 0 || mySearchingData.sCenterStoneMax >= 0) {
            if(mySearchingData.sCenterStoneMin == mySearchingData.sCenterStoneMax) {
                if(mySearchingData.sCenterStoneMax == CENTERSTONEMAX)
                    searchList.add(String.format("StoneWeight > %.3f", mySearchingData.sCenterStoneMax));
                else
                    searchList.add(String.format("StoneWeight = %.3f", mySearchingData.sCenterStoneMax));
            }
            else
                searchList.add(String.format("(StoneWeight >= %.3f and StoneWeight <= %.3f)", mySearchingData.sCenterStoneMin, mySearchingData.sCenterStoneMax));
        }

        // The size slider filters GoldWeight, with 5.0 as its open-ended top.
        if(mySearchingData.sSizeStoneMin >= 0 || mySearchingData.sSizeStoneMax >= 0) {
            if(mySearchingData.sSizeStoneMin == mySearchingData.sSizeStoneMax) {
                if(mySearchingData.sSizeStoneMin == SIZESTONEMAX)
                    searchList.add(String.format("GoldWeight > %.3f", mySearchingData.sSizeStoneMin));
                else
                    searchList.add(String.format("GoldWeight = %.3f", mySearchingData.sSizeStoneMin));
            }
            else
                searchList.add(String.format("(GoldWeight >= %.3f and GoldWeight <= %.3f)", mySearchingData.sSizeStoneMin, mySearchingData.sSizeStoneMax));
        }

        if(searchList.isEmpty())
            return "";
        // Every clause, the first included, gets a leading " and ", so the result must follow an
        // existing condition.
        for(String l : searchList)
            rClause += " and "+l;

        return rClause;
    }
}
