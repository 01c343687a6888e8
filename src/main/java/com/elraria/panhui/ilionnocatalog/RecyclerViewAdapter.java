/*
 * Adapter for the catalog item list. Each row shows an item's id, its price in yen, a selection
 * checkbox and a thumbnail decoded from the local thumbnail folder. Ticking the checkbox toggles
 * the item's selection and reports its batch id to MainActivity.AddOrRemoveItem. Tapping the row
 * opens PopUpItem for that batch and item.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private List<ItemObject> mData;
    private LayoutInflater mInflater;
    private AdapterView.OnItemClickListener mItemClickListener;
    private Context mContext;

    RecyclerViewAdapter(Context context, List<ItemObject> data){
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder( @NonNull RecyclerViewAdapter.ViewHolder holder, final int position) {
        final ItemObject mItem = mData.get(position);
        holder.itemId.setText( mItem.itemId);
        // Grouped, two-decimal format using the default locale: 12345.5 shows as "¥12,345.50".
        holder.price.setText( String.format("¥%,1.2f", mItem.price));
        holder.photoSelected.setChecked( mItem.photoSelected);
        // The listener is set again on every bind because holders are reused; it acts on the item
        // bound at this position.
        holder.photoSelected.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mItem.setSelect();
                // The item's own selection flag is toggled before MainActivity is told about the
                // batch id.
                MainActivity.AddOrRemoveItem(mItem.batchId);
            }
        });
        //load thumbnails
        String imgPath = MainActivity.LOCAL_APP_IMAGE_THUMB_PATH + DownloadHelper.getBatchPathName(mItem.batchId);
        // A missing thumbnail decodes to null, which clears the image so a reused row does not
        // keep the previous picture.
        final Bitmap bm = BitmapFactory.decodeFile(imgPath);
        holder.photoView.setImageBitmap(bm);
    }

    @Override
    public int getItemCount() {
        // A null data list counts as zero rows.
        return mData == null? 0 : mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView itemId, price;
        ImageView photoView;
        CheckBox photoSelected;

        public ViewHolder(View itemView) {
            super( itemView);
            photoView = itemView.findViewById( R.id.photo_view);
            photoSelected = itemView.findViewById( R.id.photo_selected);
            itemId = itemView.findViewById( R.id.ItemId);
            // The price is shown in the view with id Location.
            price = itemView.findViewById(R.id.Location);
            // The holder itself handles row taps and opens the detail screen.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // "BatchId" and "ItemId" are the extras PopUpItem reads.
            ItemObject mItem = mData.get(getAdapterPosition());
            //create intent to start popup item detail activity

            Intent popupIntent = new Intent( mContext, PopUpItem.class);
            popupIntent.putExtra( "BatchId", mItem.batchId);
            popupIntent.putExtra( "ItemId", mItem.itemId);
            mContext.startActivity( popupIntent);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view,int position);
    }

    void setClickListener(AdapterView.OnItemClickListener itemClickListener ) {
        this.mItemClickListener = itemClickListener;
    }
}
