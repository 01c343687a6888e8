/*
 * Shows each InvoiceLineObject in mData as one pos_item_layout row in a RecyclerView and writes
 * edits made in a row back into that same list. Description edits are stored when focus leaves the
 * field or Done is pressed. Quantity and price edits also run the line's change hook, recompute
 * the current invoice through PosActivity.curInvoice.caluInvoiceTotal and rebind every row. State
 * is shared through static PosActivity members: the running total, the price-factor switch, the
 * delete button and the image popup. setInvoiceItems and disableAll only change fields, so their
 * effect shows on the next bind.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class InvoiceLineRecyViewAdapter extends RecyclerView.Adapter<InvoiceLineRecyViewAdapter.ViewHolder> implements Filterable {

    /**
     * The list passed in is stored as is, not copied, so the row listeners change the caller's
     * line objects directly.
     */
    private List<InvoiceLineObject> mData;
    private LayoutInflater mInflater;
    /**
     * Divisor that turns a line price back into cost-price currency for the price factor; a change
     * shows only when rows are bound again.
     */
    public double exchRate = 1;
    private boolean disableAll;
    /**
     * dfAmount always prints two decimals, so 1234.5 shows as "1,234.50"; dfQty drops trailing
     * zeros, so 3.0 shows as "3". The edit listeners strip commas before parsing, so grouped text
     * such as "1,250" reads back as 1250.
     */
    final DecimalFormat dfAmount = new DecimalFormat("#,##0.00");
    final DecimalFormat dfQty = new DecimalFormat("#,###.##");

    public InvoiceLineRecyViewAdapter(Context context, List<InvoiceLineObject> data, double eRate) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.exchRate = eRate;
        this.disableAll = false;
    }

    // inflates the row layout from xml
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        View view = mInflater.inflate(R.layout.pos_item_layout, parent, false);
        return new InvoiceLineRecyViewAdapter.ViewHolder(view);
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the rows after swapping the
     * list.
     */
    public void setInvoiceItems(List<InvoiceLineObject> _items) {
        mData = _items;
    }

    /**
     * Only sets the flag; fields become read-only or editable when each row is next bound.
     */
    public void disableAll(boolean _disable) {
        this.disableAll = _disable;
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final InvoiceLineObject invLine = mData.get(position);
        // Rows are numbered from the bottom up: with 5 lines, position 0 shows "5" and position 4
        // shows "1". addInvoiceLine inserts at index 0, so the newest line is at the top with the
        // highest number.
        holder.lineNbr.setText(String.valueOf(mData.size() - position));
        holder.photo.setImageBitmap(DownloadHelper.getBatchBitmap(invLine.batchId, 1));
        holder.batchId.setText(getLine1(invLine));
        holder.description.setText(invLine.description);

        holder.qty.setText(dfQty.format(invLine.qty));

        holder.price.setText(dfAmount.format(invLine.price));

        // the price factor is only calculated and shown when the cost price is above 10.00
        holder.priceFactor.setText(invLine.cPrice > 10 ? String.format("%1.2f", invLine.price / exchRate / invLine.cPrice) : "");

        holder.amount.setText(dfAmount.format(invLine.lineAmount));

        // The checkbox uses a click listener, not a checked-change listener, so setting its state
        // here never toggles the line's data.
        holder.selected.setChecked(invLine.selected);

        holder.description.setEnabled(!disableAll);
        holder.qty.setEnabled(!disableAll);
        holder.price.setEnabled(!disableAll);
        holder.selected.setEnabled(!disableAll);

        // highlight the first row
        holder.itemView.setBackgroundColor(position == 0 ? Color.CYAN : Color.WHITE);

        // Runs on every row bind, so the activity total is refreshed each time any row is drawn.
        PosActivity.updateTotal();

        // INVISIBLE rather than GONE keeps the column's space, so the row layout does not shift
        // when the factor is hidden.
        holder.priceFactor.setVisibility(PosActivity.ShowPriceFactory ? View.VISIBLE : View.INVISIBLE);

        // A recycled holder gets new listeners on each bind, which replace those set for its
        // previous row. Each listener captures the position at bind time, and notifyDataSetChanged
        // rebinds every row with its current position.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PosActivity.popupImage(invLine.batchId);
            }
        });

        holder.description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mData.get(position).description = ((EditText) v).getText().toString();
                }
            }
        });

        // Returning true marks every editor action as handled, not only Done.
        holder.description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mData.get(position).description = ((EditText) v).getText().toString();
                }
                return true;
            }
        });

        holder.qty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Commas are removed and empty or non-numeric text counts as 0. The line is
                    // updated only when the parsed value differs from the stored one, followed by
                    // qtyChanged, the invoice total and a full rebind.
                    String newVal = ((EditText) v).getText().toString().replace(",", "");
                    Double nQty = getDoubleFromStr(newVal);
                    if (nQty != mData.get(position).getQty()) {
                        mData.get(position).qty = getDoubleFromStr(newVal);
                        mData.get(position).qtyChanged();
                        PosActivity.curInvoice.caluInvoiceTotal();
                        notifyDataSetChanged();
                   }
                }
            }
        });

        holder.price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Same flow as the quantity field, but through setPrice and priceChanged. The
                    // factor text is set on this holder at once, before the rebind.
                    InvoiceLineObject thisInvLine = mData.get(position);
                    String newPrice = ((EditText) v).getText().toString().replace(",", "");
                    Double nPrice = getDoubleFromStr(newPrice);
                    if (nPrice != thisInvLine.price) {
                        thisInvLine.setPrice(nPrice);
                        thisInvLine.priceChanged();
                        PosActivity.curInvoice.caluInvoiceTotal();
                        String sPriceFactor = "";
                        if (thisInvLine.cPrice > 10) {
                            // Example: price 300, exchRate 1.5 and cPrice 100 give 300 / 1.5 /
                            // 100, shown as "2.00". At a cPrice of 10 or less the text is left
                            // empty.
                            sPriceFactor = String.format("%1.2f", nPrice / exchRate / thisInvLine.cPrice);
                        }
                        holder.priceFactor.setText(sPriceFactor);
                        notifyDataSetChanged();
                    }
                }
            }
        });

        holder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag first, so anySelected sees the new state. The delete button is
                // shown while at least one line is selected.
                mData.get(position).setSelected(!mData.get(position).getSelected());
                if (anySelected() == true) {
                    PosActivity.imgBtnDelete.setVisibility(View.VISIBLE);
                } else {
                    PosActivity.imgBtnDelete.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Looks up each child view once per row view, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        TextView lineNbr;
        TextView batchId;
        EditText description;
        EditText qty;
        EditText price;
        TextView amount;
        TextView priceFactor;
        CheckBox selected;

        public ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.imageViewItem);
            lineNbr = itemView.findViewById(R.id.textViewLineNbr);
            batchId = itemView.findViewById(R.id.textViewBatchId);
            description = itemView.findViewById(R.id.editTextDescription);
            qty = itemView.findViewById(R.id.editTextQty);
            price = itemView.findViewById(R.id.editTextPrice);
            amount = itemView.findViewById(R.id.textViewLineAmt);
            selected = itemView.findViewById(R.id.checkBoxInvItemSelected);
            priceFactor = itemView.findViewById(R.id.textViewPriceFactor);
        }

        @Override
        public void onClick(View v) {
            Toast.makeText(PosActivity.posContext, "recycle view click", Toast.LENGTH_LONG).show();
        }
    }

    private String getLine1(InvoiceLineObject invoiceLineObject) {
        String line1;

        // Joins batchId, itemId and codePrice with "/" and skips the empty parts: batchId "B12",
        // itemId "A7" and an empty codePrice give "B12/A7".
        line1 = invoiceLineObject.getBatchId();
        line1 += invoiceLineObject.getItemId().length() > 0 ? "/" + invoiceLineObject.getItemId() : "";
        line1 += invoiceLineObject.getCodePrice().length() > 0 ? "/" + invoiceLineObject.getCodePrice() : "";

        return line1;
    }

    /**
     * Empty text, and text that is not a number such as "." or "-", gives 0; commas are removed.
     */
    public double getDoubleFromStr(String _str) {
        double _d = 0;
        // Double.valueOf also trims surrounding whitespace and accepts forms such as "1e3", which
        // gives 1000.
        if (_str.length() > 0) {
            try {
                _d = Double.valueOf(_str.replace(",", ""));
            } catch (NumberFormatException e) {
            }
        }

        return _d;
    }

    public Filter getFilter() {
        // TODO do the filter
        return null;
    }

    // total inv lines
    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return mData == null ? 0 : mData.size();
    }

    public boolean anySelected() {
        if (mData == null) {
            return false;
        }

        // Stops at the first selected line; an empty or null list gives false.
        for (int j = 0; j < mData.size(); j++) {
            if (mData.get(j).selected == true) {
                return true;
            }
        }

        return false;
    }
}
