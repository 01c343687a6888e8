/*
 * Lists invoices on the scan screen, each row showing invoice id, customer account and customer
 * name, with a text filter. origData holds the full list and listData the rows shown. setData
 * points both at the new list, and setFilter rebuilds listData from origData. Tapping a row passes
 * its invoice to PopupQrScan.posIdFound.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PosIdRecyclerViwerAdapter extends RecyclerView.Adapter<PosIdRecyclerViwerAdapter.ViewHolder> implements Filterable {

    private List<InvoiceObject> listData;
    private List<InvoiceObject> origData;
    private LayoutInflater mInflater;

    PosIdRecyclerViwerAdapter(Context context, List<InvoiceObject> data){
        this.mInflater = LayoutInflater.from(context);
        this.listData = data;
        // Both start as the same list, so the unfiltered view shows the data as given.
        this.origData = data;
    }

    @NonNull
    @Override
    public PosIdRecyclerViwerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.posid_layout, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PosIdRecyclerViwerAdapter.ViewHolder holder, final int position) {
        holder.tvPosId.setText(listData.get(position).invoiceId);
        holder.tvCustAccount.setText(listData.get(position).custAccount);
        holder.tvCustName.setText(listData.get(position).invCustomerName);
        holder.itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads listData at click time, so the invoice is taken from the list currently
                // shown at that position.
                PopupQrScan.posIdFound(listData.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public void setData(ArrayList<InvoiceObject> listInvoices) {
        this.origData = listInvoices;
        this.listData = listInvoices;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvPosId,tvCustAccount,tvCustName;

        public ViewHolder(View itemView) {
            super(itemView);

            tvPosId = itemView.findViewById(R.id.rvTextViewPosId);
            tvCustAccount = itemView.findViewById(R.id.rvTextViewCustAccount);
            tvCustName = itemView.findViewById(R.id.rvTextViewCustName);
        }

        @Override
        public void onClick(View view) {
        }

    }

    /**
     * The match is case-insensitive on the id, account and name joined with no separator, so it
     * can span fields: id "A1" and account "B2" give "a1b2", which contains "1b". A null field
     * becomes the text "null" through %s. An empty filter restores the full list.
     */
    public void setFilter(String filterString){
        if(filterString.length() > 0) {
            String s = filterString.toLowerCase();
            List<InvoiceObject> filteredData = new ArrayList<>();
            for(InvoiceObject io: origData){
                String s1 = String.format("%s%s%s", io.invoiceId, io.custAccount, io.invCustomerName).toLowerCase();
                if(s1.contains(s)) {
                    filteredData.add(io);
                }
            }
            listData = filteredData;
        }else{
            listData = origData;
        }
        this.notifyDataSetChanged();
    }
}
