/*
 * Runs a shop's stock take. It loads the shop's on-hand quantities into a StockCountObject held in
 * a static field, lets the user scan batch ids that each subtract the entered quantity, and shows
 * the running map in a two-column grid. A batch left positive was not found, one that went
 * negative was scanned more times than it was stocked, and one near zero was counted. Save writes
 * the whole object to the sync reference from TelteRiaHelper and Load replaces it with the stored
 * copy. Signing sets status to "closed", which locks scanning, saving and signing and unlocks
 * emailing the sheet as text.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.client.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InventoryCountActivity extends Activity {

    public static EditText etInput;

    /**
     * The single count being edited, read by every handler below. initInventoryData and
     * loadStockCount replace it as a whole, and being static it is shared by all instances of this
     * activity.
     */
    private static StockCountObject cStockCount;
    /**
     * This class only reads this map, in emailStockCountSheet, to look up item details by batch
     * id.
     */
    public static HashMap<String, ItemObject> itemObjectMap;

    private RecyclerView rvOnHand;
    private TextView tvOnHand;
    /**
     * Rebuilt by each displayStockCount call. It holds its own copy of the quantities, so changes
     * to cStockCount reach the grid only through setHideCounted or a rebuild.
     */
    InventoryRecyclerViewAdapter onHandAdapter;
    private String shopId;
    private Context mContext;
    /**
     * Cleared by the first countBatch call, so only that scan stamps timeStart.
     */
    private boolean FirstScan = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_count_layout);
        mContext = this;

        // The empty default keeps shopId non-null when verifyStockTakeShop compares it.
        shopId = MainActivity.sPref.getString("preferenceLocation", "");
        // The warning dialog does not block, so the rest of onCreate still runs; the activity
        // finishes only when OK is pressed.
        verifyStockTakeShop();

        rvOnHand = findViewById(R.id.recyclerViewCurInv);
        rvOnHand.setLayoutManager(new GridLayoutManager(this, 2));

        tvOnHand = findViewById(R.id.textViewLabelOnhand);
        final EditText etQty = findViewById(R.id.editTextQtyInvCnt);
        TextView tvHeader = findViewById(R.id.textViewInvCntHeader);
        tvHeader.setText(String.format(getString(R.string.msg_stock_take_shop), shopId));

        etInput = findViewById(R.id.editTextInvCntInput);
        etInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release of Enter or Tab triggers a count, so each id is counted
                // once rather than on both key down and key up.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {

                    String s = etInput.getText().toString();
                    // Input of four characters or fewer is left alone, and returning false passes
                    // the key on.
                    if (s.length() > 4) {
                        // The quantity field is read on every scan, so one value applies to all
                        // scans until the user changes it. Without a number nothing is counted and
                        // the id stays in the field.
                        Double qty;
                        try {
                            qty = Double.valueOf(etQty.getText().toString());
                        } catch (NumberFormatException e) {
                            return true;
                        }
                        countBatch(s, qty);
                        // countBatch clears the text, so the last counted id stays visible as the
                        // hint.
                        etInput.setHint(s);
                        return true;
                    }
                }
                return false;
            }
        });


        // Must follow the view lookups above, because displayStockCount writes to rvOnHand and
        // tvOnHand.
        initInventoryData();

        Button btnOk = findViewById(R.id.buttonOkInvCnt);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStockTake();
            }
        });
        Button btnSign = findViewById(R.id.buttonSignInvCnt);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signStockTake();
            }
        });
        CheckBox cbHideCount = findViewById(R.id.checkBoxHideCounted);
        cbHideCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHideCounted();
            }
        });
        Button btnCancel = findViewById(R.id.buttonCntInvCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button btnLoadStockCount = findViewById(R.id.buttonLoadInvCnt);
        btnLoadStockCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStockCount();
            }
        });
        Button btnEmail = findViewById(R.id.buttonEmailToInvCnt);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailStockCountSheet();
            }
        });
    }


    /**
     * Builds a plain-text mail body in three sections from the sign of each remaining quantity.
     * For example, a batch at 2 after one of three was scanned goes in the first section with item
     * id, name and price, one at -1 goes in the second, and one at 0 goes in the last. Values
     * within 0.01 of zero count as counted. STOCK_TAKE_EMAIL is the recipient when it is longer
     * than five characters; otherwise a fixed address is used.
     */
    private void emailStockCountSheet() {
        if (cStockCount != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            if (MainActivity.STOCK_TAKE_EMAIL.length() > 5) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{MainActivity.STOCK_TAKE_EMAIL});
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"stocktake@company.example"});
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ILIONNO 库存盘点");
            String mBodyCounted = "";
            String mBodyError = "";
            String mBodyMissing = "";
            for (Map.Entry<String, Double> entry : cStockCount.onHandStockMap.entrySet()) {

                if (entry.getValue() > 0.01) {
                    // Item details are looked up only for the first section.
                    ItemObject item = itemObjectMap.get(entry.getKey());
                    mBodyMissing += String.format("%s\t%s\t%s\t%s\t%,1.2f\n", entry.getKey(), entry.getValue(),
                            item.itemId, item.itemName, item.price);
                } else if (entry.getValue() < -0.01) {
                    mBodyError += String.format("%s\t%s\n", entry.getKey(), entry.getValue());
                } else {
                    mBodyCounted += String.format("%s\t%s\n", entry.getKey(), entry.getValue());
                }
            }
            final String sLine = "--------------------------------------";
            String mBody = "";
            mBody += String.format("商店 ID: %s\n", cStockCount.shopId);
            mBody += String.format("库存盘点人员: %s\n", cStockCount.takerName);
            mBody += String.format("开始盘点时间: %s\n", cStockCount.timeStartStr);
            mBody += String.format("结束盘点时间: %s\n", cStockCount.timeEndStr);
            mBody += String.format("状态: %s\n", cStockCount.status);
            mBody += sLine + "\n\n";
            mBody += String.format("找不到产品\n%s\n%s\n", sLine, mBodyMissing);
            mBody += String.format("额外产品\n%s\n%s\n", sLine, mBodyError);
            mBody += String.format("已盘点产品\n%s\n%s\n", sLine, mBodyCounted);

            emailIntent.putExtra(Intent.EXTRA_TEXT, mBody);
            startActivity(emailIntent);
        }
    }

    /**
     * A stock take needs one concrete shop, so the ALL_SHOPS choice, matched case-insensitively,
     * only shows the warning and then closes the activity.
     */
    private void verifyStockTakeShop() {
        if (shopId.equalsIgnoreCase(MainActivity.ALL_SHOPS)) {
            new AlertDialog.Builder(InventoryCountActivity.this).setMessage(R.string.msg_stock_take_warning)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            InventoryCountActivity.this.finish();
                        }
                    }).show();
        }
    }

    /**
     * Does nothing until a first scan or a loaded count has set timeStart. Otherwise it stamps
     * timeEnd, shows both times and writes the object.
     */
    private void saveStockTake() {
        if (cStockCount.timeStart != null) {
            cStockCount.timeEnd = new Date();
            TextView tvTime = findViewById(R.id.textViewStockTakeTime);
            tvTime.setText(String.format(getString(R.string.msg_stock_take_time), cStockCount.timeStart, cStockCount.timeEnd));

            saveStockCount();
        }
    }

    /**
     * The name is read here only for the popup footer; saveStockCount reads the field again when
     * OK is pressed.
     */
    private void signStockTake() {
        String stockTaker = ((EditText) findViewById(R.id.editTextNameInvCnt)).getText().toString();
        PopUpSignature popUpSignature = new PopUpSignature(mContext, findViewById(R.id.layoutInventoryCount))
                .setHeader("Confirm stock take\nYou can't make any changes after you signed and press OK button!")
                .setPreviousSignature(null)
                .setPreviousSignedTime("")
                .setFooter(String.format("signature: %s", stockTaker))
                .setOnOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cStockCount.signatureData = PopUpSignature.getSignature();
                        if (cStockCount.timeStart == null) {        // first count
                            cStockCount.timeStart = new Date();
                            cStockCount.timeStartStr = cStockCount.timeStart.toString();
                        }
                        // A closed status makes displayStockCount disable further edits.
                        cStockCount.status = "closed";
                        cStockCount.timeEnd = new Date();
                        cStockCount.timeEndStr = cStockCount.timeEnd.toString();
                        // Saved before the popup closes and the screen refreshes, so the stored
                        // copy already carries the closed status and end time.
                        saveStockCount();

                        PopUpSignature.closeWindow();

                        displayStockCount();
                    }
                });
        popUpSignature.show();
    }

    /**
     * Refreshes the adapter's copy from cStockCount. When hiding, only entries with an absolute
     * value above 0.01 remain, so {A:0, B:2, C:-1} shows B and C. Showing all copies every entry
     * back over the current data, which also brings changed values up to date.
     */
    private void setHideCounted() {
        boolean isHide = ((CheckBox) findViewById(R.id.checkBoxHideCounted)).isChecked();

        if (isHide) {
            HashMap<String, Double> tempArrayMap = new HashMap<>();
            for (Map.Entry<String, Double> entry : cStockCount.onHandStockMap.entrySet()) {
                if (Math.abs(entry.getValue()) > 0.01) {
                    tempArrayMap.put(entry.getKey(), entry.getValue());
                }
            }
            // Cleared first so entries that are now counted drop out of the grid.
            onHandAdapter.mData.clear();
            onHandAdapter.mData.putAll(tempArrayMap);
        } else { // show all
            onHandAdapter.mData.putAll(cStockCount.onHandStockMap);
        }
        onHandAdapter.notifyDataSetChanged();
    }

    /**
     * remainQty sums only positive quantities, so over-scanned batches do not reduce it.
     */
    private void initInventoryData() {
        cStockCount = new StockCountObject();
        cStockCount.shopId = shopId;
        cStockCount.onHandStockMap = DbHelper.getInventory(shopId);

        for (Map.Entry<String, Double> entry : cStockCount.onHandStockMap.entrySet()) {
            if (entry.getValue() > 0.001) {
                cStockCount.remainQty += entry.getValue();
            }
        }

        displayStockCount();
    }

    /**
     * Overwrites the whole stored object at the stock-take reference with the current state. The
     * taker name is taken from the field on every save.
     */
    private void saveStockCount() {
        cStockCount.takerName = ((EditText) findViewById(R.id.editTextNameInvCnt)).getText().toString();
        if (cStockCount.timeStart == null) {        // first count
            cStockCount.timeStart = new Date();
            cStockCount.timeStartStr = cStockCount.timeStart.toString();
        }

        SyncReference ref = TelteRiaHelper.getStockTakeRef();
        ref.setValue(cStockCount);
    }

    /**
     * Reads the stored count once. If nothing is stored, the current count stays, and a cancelled
     * read is ignored.
     */
    private void loadStockCount() {
        SyncReference ref = TelteRiaHelper.getStockTakeRef();

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Replaces the shared count object, so later scans and saves work on the
                    // loaded data.
                    cStockCount = dataSnapshot.getValue(StockCountObject.class);
                    displayStockCount();
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {

            }
        });
    }

    /**
     * Builds a new adapter from the full map each time, whatever the hide check box says, then
     * sets the editable controls from the status.
     */
    private void displayStockCount() {
        onHandAdapter = new InventoryRecyclerViewAdapter(mContext, cStockCount);
        rvOnHand.setAdapter(onHandAdapter);
        // Shows how many batches the map holds and the positive total still uncounted.
        tvOnHand.setText(String.format(getString(R.string.msg_on_hand), cStockCount.onHandStockMap.size(), cStockCount.remainQty));

        TextView tvStatus = findViewById(R.id.textViewStatusInvCnt);
        tvStatus.setText(cStockCount.status);

        TextView tv = findViewById(R.id.textViewStockTakeTime);
        tv.setText(String.format(getString(R.string.msg_stock_take_time), cStockCount.timeStart, cStockCount.timeEnd));
        ((EditText) findViewById(R.id.editTextNameInvCnt)).setText(cStockCount.takerName);

        EditText etBatchIdInput = findViewById(R.id.editTextInvCntInput);
        Button btnSave = findViewById(R.id.buttonOkInvCnt);
        Button btnSign = findViewById(R.id.buttonSignInvCnt);
        Button btnEmail = findViewById(R.id.buttonEmailToInvCnt);
        // status must not be null here. Any value other than "closed" (ignoring case) leaves
        // editing open and email disabled.
        if (cStockCount.status.equalsIgnoreCase("closed")) {
            etBatchIdInput.setEnabled(false);
            btnSave.setEnabled(false);
            btnSign.setEnabled(false);
            btnEmail.setEnabled(true);
        } else {
            etBatchIdInput.setEnabled(true);
            btnSave.setEnabled(true);
            btnSign.setEnabled(true);
            btnEmail.setEnabled(false);
        }
    }

    /**
     * Adds addQty to the existing value, or to 0.0 for a new key. For example, {A:3} with (A, -1)
     * gives {A:2}, and (X, -1) adds {X:-1}. It changes the given map in place and returns that
     * same map.
     */
    private static HashMap<String, Double> addQty(HashMap<String, Double> hashMap, String key, Double addQty) {
        Double preQty = 0.0;
        if (hashMap.containsKey(key)) {
            preQty = hashMap.get(key);
        }
        hashMap.put(key, preQty + addQty);
        return hashMap;
    }

    /**
     * Counts one scan: stamps the start time on the first call, shows the batch's local image,
     * subtracts qty from its entry, recomputes remainQty and refreshes the grid.
     */
    private void countBatch(final String batchId, Double qty) {
        if (FirstScan) {
            cStockCount.timeStart = new Date();
            cStockCount.timeStartStr = cStockCount.timeStart.toString();
            FirstScan = false;
            TextView tvTime = findViewById(R.id.textViewStockTakeTime);
            tvTime.setText(String.format(getString(R.string.msg_stock_take_time), cStockCount.timeStart, ""));
        }

        // show image to check image
        final ImageView ivPhoto = findViewById(R.id.imageViewInvCntImage);
        String imgPath = MainActivity.LOCAL_APP_IMAGE_PATH + DownloadHelper.getBatchPathName(batchId);
        // decodeFile returns null when the file is missing or unreadable, which leaves the view
        // empty and makes the click below do nothing.
        final Bitmap bm = BitmapFactory.decodeFile(imgPath);
        ivPhoto.setImageBitmap(bm);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bm != null) {
                    Intent popupIntent = new Intent(mContext, PopUpItem.class);
                    popupIntent.putExtra("BatchId", batchId);
                    mContext.startActivity(popupIntent);
                }
            }
        });

        // update amount
        cStockCount.onHandStockMap = addQty(cStockCount.onHandStockMap, batchId, qty * -1);
        // Recomputed from scratch because an entry can cross zero. For example, A:1 scanned with
        // qty 2 becomes -1, and the positive total drops by 1, not 2.
        cStockCount.remainQty = 0.0;
        for (Map.Entry<String, Double> entry : cStockCount.onHandStockMap.entrySet()) {
            if (entry.getValue() > 0.001) {
                cStockCount.remainQty += entry.getValue();
            }
        }
        tvOnHand.setText(String.format(getString(R.string.msg_on_hand), cStockCount.onHandStockMap.size(), cStockCount.remainQty));

        // The adapter keeps its own copy, so this call is what pushes the new quantity to the
        // grid.
        setHideCounted();
        // Leaves the field empty for the next id.
        etInput.setText("");
    }

    /**
     * Lists each batch id with its remaining quantity; each position indexes the ArrayMap directly
     * through keyAt and valueAt.
     */
    private class InventoryRecyclerViewAdapter extends RecyclerView.Adapter<InventoryRecyclerViewAdapter.ViewHolder> {

        /**
         * Filled in the constructor and rewritten by setHideCounted.
         */
        private ArrayMap<String, Double> mData = new ArrayMap<>();
        private LayoutInflater mInflater;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvBatchId;
            TextView tvQty;
            CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                tvBatchId = itemView.findViewById(R.id.textViewBatchCnt);
                tvQty = itemView.findViewById(R.id.textViewQtyCnt);
                checkBox = itemView.findViewById(R.id.checkBoxCountedBatchCnt);
            }
        }

        public InventoryRecyclerViewAdapter(Context mContext, StockCountObject stockCount) {
            this.mInflater = LayoutInflater.from(mContext);
            mData.putAll(stockCount.onHandStockMap);
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.batch_count_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A value within 0.01 of zero is shown as counted (checked), a negative value as an
            // error on red, and anything else as unchecked.
            double qty = mData.valueAt(position);
            holder.tvBatchId.setText(mData.keyAt(position));
            holder.tvQty.setText(String.valueOf(qty));
            if (Math.abs(qty) < 0.01) {
                holder.checkBox.setChecked(true);
                holder.checkBox.setButtonDrawable(android.R.drawable.checkbox_on_background);
                holder.checkBox.setBackgroundColor(Color.TRANSPARENT);
            } else if (qty < 0.0) {
                holder.checkBox.setButtonDrawable(android.R.drawable.stat_notify_error);
                holder.checkBox.setBackgroundColor(Color.RED);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setButtonDrawable(android.R.drawable.checkbox_off_background);
                holder.checkBox.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
