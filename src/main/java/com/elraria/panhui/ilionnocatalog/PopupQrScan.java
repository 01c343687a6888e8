/*
 * Lets the user find a point-of-sale invoice either by scanning a barcode with the camera or by
 * typing into a search box that filters the invoice list. onCreate stores this activity in static
 * fields, creates an empty list adapter and requests all invoices. It also connects a barcode
 * detector to a camera source drawn on a SurfaceView. The static methods dataChanged, posIdFound
 * and posIdNotFound are the entry points for results. They fill the list, load the chosen invoice
 * into PosActivity and close this screen, or show a not-found toast. They all depend on onCreate
 * having stored the context, activity and recycler view.
 */
package com.elraria.panhui.ilionnocatalog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;

public class PopupQrScan extends Activity {

    /**
     * The static context and activity hold the latest instance so that the static callbacks can
     * reach it.
     */
    public static Context popScanCtx;
    public static Activity popScanAct;
    static public RecyclerView recyclerView;
    public static PosIdRecyclerViwerAdapter adapterInvoices = null;
    private CameraSource cameraSource;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        popScanCtx = this;
        popScanAct = this;

        setContentView(R.layout.layout_scan_posid);
        // Each screen starts with its own empty adapter, which dataChanged fills.
        adapterInvoices = new PosIdRecyclerViwerAdapter(this, new ArrayList<InvoiceObject>());

        final SurfaceView svCamera = findViewById(R.id.surfaceViewScanCamera);
        final RecyclerView rvPosId = findViewById(R.id.recyclerViewPosId);
        final EditText etScanSearch = findViewById(R.id.editTextScanSearch);
        etScanSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters the invoice list as the user types.
                adapterInvoices.setFilter(editable.toString());
            }
        });

        // The adapter created above stays empty until invoice data is passed to dataChanged.
        TelteRiaHelper.queryAllInvoices();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barCodes = detections.getDetectedItems();

                // View.post moves the work to the UI thread, because the views below may only be
                // changed there.
                if(barCodes.size() !=0){
                    etScanSearch.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first detected code is used; it becomes the search hint,
                            // the camera is hidden, the list is shown and the invoice lookup
                            // starts.
                            String barcodeStr = barCodes.valueAt(0).displayValue;
                            etScanSearch.setHint(barcodeStr);
                            svCamera.setVisibility(View.INVISIBLE);
                            rvPosId.setVisibility(View.VISIBLE);

                            TelteRiaHelper.getInvoiceId(barcodeStr);
                        }
                    });
                }
            }
        });

        // Preview size and frame rate are requests; the camera source picks the nearest values the
        // device supports.
        cameraSource = new CameraSource.Builder(popScanCtx, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setRequestedFps(30f)
                .setAutoFocusEnabled(true)
                .build();

        svCamera.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try{
                    // Without camera permission a toast is shown and the camera is not started;
                    // the check uses PosActivity.posContext.
                    if (ActivityCompat.checkSelfPermission(PosActivity.posContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        Toast.makeText(popScanCtx, R.string.no_perm_camera, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // An IOException from start is only printed, so the preview stays blank.
                    cameraSource.start(surfaceHolder);
                } catch (IOException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping when the surface is destroyed pairs with the start in surfaceCreated.
                cameraSource.stop();
            }
        });

        final ImageButton btnCamera = findViewById(R.id.imageButtonScanCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the camera and the list; bringToFront puts the camera surface
                // above the list in its parent's drawing order.
                if(svCamera.getVisibility() == View.VISIBLE){
                    svCamera.setVisibility(View.INVISIBLE);
                    rvPosId.setVisibility(View.VISIBLE);
                }else{
                    svCamera.setVisibility(View.VISIBLE);
                    svCamera.bringToFront();
                    rvPosId.setVisibility(View.INVISIBLE);
                }
            }
        });

        final Button btnScanCancel = findViewById(R.id.buttonScanCancel);
        btnScanCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The screen opens with the list showing and the camera hidden.
        svCamera.setVisibility(View.INVISIBLE);

        // This is the same view as rvPosId, kept in a static field so that dataChanged can reach
        // it.
        recyclerView = findViewById(R.id.recyclerViewPosId);
        recyclerView.setLayoutManager(new LinearLayoutManager(popScanCtx));
        recyclerView.bringToFront();
    }

    /**
     * Receives fresh invoice data. The adapter made by onCreate gets the new data and is
     * re-attached each time.
     */
    static public void dataChanged(ArrayList<InvoiceObject> listInvoices){
        // A null list is treated as empty, and an adapter is created if onCreate has not made one.
        if (listInvoices == null) listInvoices = new ArrayList<>();
        if(adapterInvoices == null){
            adapterInvoices = new PosIdRecyclerViwerAdapter(popScanCtx,listInvoices);
        }
        adapterInvoices.setData(listInvoices);
        // Needs recyclerView to have been set by onCreate; the adapter and a fresh layout manager
        // are attached again on every call.
        recyclerView.setAdapter(adapterInvoices);
        recyclerView.setLayoutManager(new LinearLayoutManager(popScanCtx));
        adapterInvoices.notifyDataSetChanged();
    }

    public static void posIdFound(InvoiceObject invoice){
        // A null invoice is ignored and the screen stays open.
        if(invoice != null) {
            PosActivity.loadInvoice(invoice);
            popScanAct.finish();
        }
    }

    public static void posIdNotFound(){
        // Uses the stored context, so it needs an onCreate to have run.
        Toast.makeText(popScanCtx, R.string.pos_inv_not_found,Toast.LENGTH_LONG).show();
    }
}
