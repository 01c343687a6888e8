/*
 * Builds a signature capture popup in a PopupWindow above a parent view. The constructor inflates
 * the layout and wires the Cancel and Clear buttons. The chained setters store the header, footer,
 * previous signature and signed time, setOnOkClickListener attaches the caller's OK handler, and
 * show opens the window. The window and the gesture pad are static fields shared by all instances,
 * so getSignature and closeWindow act on the most recently built and shown popup.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class PopUpSignature {

    private Context mCtx;
    private View parent;
    private LayoutInflater mInflater;
    private String previousSignedTime;
    private String header;
    private String footer;
    static Bitmap signature = null;
    private Bitmap previousSignature;
    private View viewSignature;
    /**
     * Assigned only in show; the Cancel button and closeWindow both dismiss it, so they need show
     * to have run first.
     */
    private static PopupWindow popupWindow;
    private static GestureOverlayView gestureView;

    public PopUpSignature(Context _ctx, View _parent){

        mCtx = _ctx;
        parent = _parent;

        mInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewSignature = mInflater.inflate(R.layout.signature_layout,null);

        Button btnCancelSign = viewSignature.findViewById( R.id.buttonCancelSign);
        btnCancelSign.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                popupWindow.dismiss();
            }
        });

        Button btnClearSign = viewSignature.findViewById( R.id.buttonClearSign);
        btnClearSign.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                gestureView.clear(false);
            }
        });

        // The drawing cache lets getSignature read the pad's pixels as a bitmap.
        gestureView = viewSignature.findViewById(R.id.signaturePad);
        gestureView.setDrawingCacheEnabled(true);
    }

    public PopUpSignature setHeader(String _header){
        header = _header;
        return this;
    }

    public PopUpSignature setFooter(String _footer){
        footer = _footer;
        return this;
    }

    /**
     * The label reads "previous signed on" with the time on the next line, or is blank for a null
     * or empty time.
     */
    public PopUpSignature setPreviousSignedTime(String _time){
        previousSignedTime = _time;
        String sSignedTime = "";
        if(previousSignedTime != null && previousSignedTime.length() > 0)
            sSignedTime = "previous signed on\n" +previousSignedTime;
        ((TextView) viewSignature.findViewById(R.id.textViewDateSign)).setText(sSignedTime);
        return this;
    }

    public PopUpSignature setPreviousSignature(Bitmap _bitmap){
        previousSignature = _bitmap;
        ImageView ivPrevSign = viewSignature.findViewById( R.id.imageViewPreviewSigned);
        if(ivPrevSign == null)
            ivPrevSign.setImageBitmap(null);
        else
            ivPrevSign.setImageBitmap(previousSignature);
        return this;
    }

    /**
     * The cached drawing is scaled to 320 px wide and keeps its aspect ratio, with integer
     * division: an 800x300 pad gives 300*320/800 = 120 px high. The result is a single-line Base64
     * PNG (NO_WRAP), or an empty string when there is no cache.
     */
    public static String getSignature(){
        Bitmap img = gestureView.getDrawingCache();
        String signatureData = "";
        if(img != null){
            int w = 320;
            int h = img.getHeight() * w / img.getWidth();
            img = Bitmap.createScaledBitmap(img, w, h, false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect here.
            img.compress(Bitmap.CompressFormat.PNG, 100, stream);
            signatureData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

        }
        return signatureData;
    }

    public PopUpSignature setOnOkClickListener(View.OnClickListener _onClickListener){
        Button btnOkSign = viewSignature.findViewById( R.id.buttonOkSign);
        btnOkSign.setOnClickListener( _onClickListener );
        return this;
    }

    public void show(){
        // Full width, height fitted to content, and not focusable.
        popupWindow = new PopupWindow( viewSignature, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        popupWindow.showAtLocation( parent, Gravity.TOP, 0,0);

        ((TextView) viewSignature.findViewById( R.id.textViewHeaderSign)).setText( header);
        ((TextView) viewSignature.findViewById( R.id.textViewFooterSign)).setText( footer);
    }

    public static void closeWindow(){popupWindow.dismiss();}
}
