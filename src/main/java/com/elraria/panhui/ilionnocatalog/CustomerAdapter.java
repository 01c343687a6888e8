/*
 * Shows a list of CustomerObject records in a list widget, one row per record, built from the
 * customer_layout layout. getView inflates a row only when no recycled view is passed in. It then
 * caches the row's five TextViews in a ViewHolder stored as the view's tag and fills them from the
 * record at that position. The adapter reads the same list object the caller passed, not a copy.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomerAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<CustomerObject> customerList = new ArrayList<>();

    private LayoutInflater layoutInflater;
    private ViewHolder customerViewHolder;

    public CustomerAdapter(Context c, ArrayList<CustomerObject> _list) {
        mContext = c;
        // A null list leaves the empty list created at declaration, so getCount returns 0 instead
        // of failing.
        if( _list !=null ) customerList = _list;
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return customerList.size();
    }

    public Object getItem(int position) {
        return customerList.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means no row can be reused, so a new one is inflated and its TextView
        // lookups are done once and kept in the tag.
        if(convertView==null){

            convertView = layoutInflater.inflate(R.layout.customer_layout, parent, false);

            customerViewHolder = new ViewHolder();
            customerViewHolder.custAccount = convertView.findViewById(R.id.textViewCustAccount);
            customerViewHolder.custName = convertView.findViewById(R.id.textViewCustName);
            customerViewHolder.custPhone = convertView.findViewById(R.id.textViewCustPhone);
            customerViewHolder.crmCardNo = convertView.findViewById(R.id.textViewCrmCardNo);
            customerViewHolder.shopId = convertView.findViewById(R.id.textViewShopId);

            convertView.setTag(customerViewHolder);
        }else{
            // A recycled row already carries the holder set when it was inflated, so no
            // findViewById calls are repeated.
            customerViewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on every call, so a recycled row never keeps text from the customer
        // it showed before.
        CustomerObject tCust = customerList.get(position);

        customerViewHolder.custAccount.setText(tCust.vipNo);
        customerViewHolder.custName.setText(tCust.custCnName);
        customerViewHolder.custPhone.setText(tCust.custPhone);
        customerViewHolder.crmCardNo.setText(tCust.CrmCardNo);
        customerViewHolder.shopId.setText(tCust.shopId);

        return convertView;
    }

    static class ViewHolder{
        TextView custAccount;
        TextView custName;
        TextView custPhone;
        TextView crmCardNo;
        TextView shopId;
    }
}
