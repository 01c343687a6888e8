/*
 * Runs the point-of-sale screen, where a clerk builds an invoice by scanning or typing batch ids
 * and edits its customer, payment, remark and signature details. The clerk can then save, post,
 * void, print or email it. Nearly all state is static: the current invoice, the widgets, the line
 * adapter and the preferences. Static helpers such as loadInvoice, updateTotal, enableObjects and
 * checkIncrCounter therefore work on the most recently created activity and can be called from
 * other classes. After curInvoice changes, the code rebuilds or notifies the line adapter, then
 * calls updateTotal and enableObjects so the list, the total and the buttons match the invoice
 * status ("open", "posted" or "void"). Storage, lookups and printing go through TelteRiaHelper,
 * DbHelper, PrintHelper and PrintUtil, and invoice numbers come from the pref_invoice_id
 * preference.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PosActivity extends Activity {

    static final int ACTIVITY_CODE_PRINT = 8000;
    /**
     * Read from pref_thermal_printer in onCreate; enableObjects shows the thermal print button
     * only when it is true, while the A4 printer button is shown for any open invoice.
     */
    static boolean USE_THERMAL_PRINTER;
    /**
     * Taken from MainActivity.sPref in onCreate. Every preference read and write in this class
     * uses it, so it must be set before CreateInvoice, getExchRate, printInvoiceThermal or
     * checkIncrCounter run.
     */
    public static SharedPreferences sPref;
    public static String posId, shopId;           // Point Of Sales id
    static String LOCAL_IMAGE_PATH;

    /**
     * posContext and posActivity are reassigned in each onCreate, so the static methods build
     * their toasts, dialogs, adapters and intents and find their views on the newest PosActivity
     * instance.
     */
    static Context posContext;
    static Activity posActivity;
    static EditText edInputStr;
    static RecyclerView rvInvoiceItems;
    static EditText etInvTotal;

    static TextView tvWatermark;
    static TextView tvTotalLabel;
    static ImageButton imgBtnScan;
    static ImageButton imgBtnDelete;
    static ImageButton imgBtnAdd;
    static ImageButton imgBtnCust;
    static ImageButton imgBtnSave;
    static ImageButton imgBtnPrint;
    static ImageButton imgSignature;
    static ImageButton imgBtnLoad;
    static ImageButton imgBtnVoid;
    static ImageButton imgBtnPrinter;
    static ImageButton imgBtnEmail;
    static ImageButton imgBtnFooter;

    static InvoiceLineRecyViewAdapter invoiceLineRecyViewAdapter;
    static ArrayAdapter<String> invoiceListAdapter;
    static TextView tvNet;
    /**
     * The invoice on screen, or null when none is open. Many handlers dereference it without a
     * check because enableObjects hides their buttons while it is null; onDestroy clears it.
     */
    static InvoiceObject curInvoice;
    /**
     * Invoice number read from pref_invoice_id (default "100") when an invoice is created or
     * copied; it becomes the invNbr of the new invoice.
     */
    static int invoiceId;
    static String INVOICE_FOOTER;
    static String INVOICE_REMARK;

    /**
     * CreateInvoice copies salesTax and salesTaxName from this object into every new invoice, so
     * it must be filled before a new invoice is made.
     */
    public static ShopInfoObject shopInfo;
    /**
     * While true, checkIncrCounter advances the stored invoice number once and then clears it.
     * CreateInvoice and the copy action set it, and loading a saved invoice from the spinner
     * clears it so an old number never moves the counter.
     */
    static boolean incPosIdCnt = true;
    /**
     * Entries shown by the load-invoice spinner; this class only reads the list.
     */
    static ArrayList<String> invoicesList = new ArrayList<>();

    /**
     * Paired printer found by name in initPrinter; the field keeps the match between prints.
     */
    BluetoothDevice bluetoothDevice;
    /**
     * Chooses whether the line adapter shows factory or selling prices; tapping the total flips it
     * and redraws the list.
     */
    static boolean ShowPriceFactory = false;
    static String AxOperatorEmail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_main);

        // Runs first so an unauthorized user sees the blocking dialog. posActivity is assigned a
        // few lines below, before the dialog's OK can be pressed to finish the activity.
        checkPosAuthorization();

        posContext = this;
        posActivity = this;
        sPref = MainActivity.sPref;
        USE_THERMAL_PRINTER = sPref.getBoolean("pref_thermal_printer", true);   // Default is Thermal Printer

        tvWatermark = findViewById(R.id.textViewWatermark);
        tvTotalLabel = findViewById(R.id.textViewTotalLabel);

        tvNet = findViewById(R.id.textViewNet);

        // curInvoice may already be set when the screen is created, so the adapter starts on its
        // lines and exchange rate and the shop info for its shop is requested. Without an invoice,
        // the adapter starts empty with a rate of 0.0.
        if (curInvoice == null) {
            invoiceLineRecyViewAdapter = new InvoiceLineRecyViewAdapter(posContext, null, 0.0);
        } else {
            invoiceLineRecyViewAdapter = new InvoiceLineRecyViewAdapter(posContext, curInvoice.getinvLines(), curInvoice.exchRate);
            TelteRiaHelper.getShopInfo(curInvoice.shopId, null);
        }

        rvInvoiceItems = findViewById(R.id.recyclerViewInvoiceItem);
        rvInvoiceItems.setAdapter(invoiceLineRecyViewAdapter);
        rvInvoiceItems.setLayoutManager(new LinearLayoutManager(posContext));

        edInputStr = findViewById(R.id.editTextInputStr);
        edInputStr.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false lets the touch go on to focus the field and place the cursor
                // after the help toast is shown at the top.
                Toast t = Toast.makeText(posContext, posContext.getString(R.string.input_search_help), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP, 0, 0);
                t.show();
                return false;
            }
        });

        edInputStr.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter or Tab starts a search, so each keystroke searches
                // once. Returning false still passes the key on to the field.
                if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB))) {
                    // Clear the input shortly after the key has been handled
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (edInputStr.getText().toString() != null) {
                                edInputStr.setText("");
                                edInputStr.requestFocus();
                            }
                        }
                    }, 10);
                    // The search reads the text before the delayed clear runs 10 ms later; the
                    // clear then puts focus back on the field, ready for the next scan.
                    searchInput();
                }
                return false;
            }
        });

        etInvTotal = findViewById(R.id.editTextInvoiceTotal);
        // With no key listener the total cannot be typed into, but it still receives clicks and
        // long clicks.
        etInvTotal.setKeyListener(null);
        etInvTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curInvoice != null) {
                    curInvoice.caluInvoiceTotal();
                    updateTotal();
                    invoiceLineRecyViewAdapter.notifyDataSetChanged();
                }
            }
        });

        etInvTotal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Totals are recalculated first because the payment popup reads invoiceTotal,
                // salesTaxAmount, invoiceGrandTotal and netAmount straight from the invoice.
                if (curInvoice != null) {
                    curInvoice.caluInvoiceTotal();
                    initPopupPayment();
                }
                return true;
            }
        });

        // Show factory or selling price
        etInvTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting a second click listener replaces the earlier one on etInvTotal. A tap
                // therefore only flips ShowPriceFactory and redraws the lines, and totals are
                // refreshed through the long press and other actions.
                ShowPriceFactory = !ShowPriceFactory;
                invoiceLineRecyViewAdapter.notifyDataSetChanged();
            }
        });

        imgBtnScan = findViewById(R.id.imageButtonScan);
        imgBtnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items can only be added to an invoice that exists and is neither posted nor
                // deleted. Void invoices cannot reach this branch because enableObjects disables
                // the scan button for them.
                if (curInvoice != null &&
                        !curInvoice.status.contentEquals("posted") &&
                        !curInvoice.status.contentEquals("deleted")) {
                    searchInput();
                } else {
                    new AlertDialog.Builder(posContext)
                            .setMessage(posContext.getString(R.string.open_new_inv))
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        imgBtnDelete = findViewById(R.id.imageButtonDelete);
        // The delete button is shown only while the adapter reports selected lines; enableObjects
        // hides it again whenever the invoice is reloaded.
        imgBtnDelete.setVisibility(invoiceLineRecyViewAdapter.anySelected() ? View.VISIBLE : View.INVISIBLE);
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the selected lines are removed, the adapter is given the invoice's line
                // list again and the button visibility is recomputed, so it disappears once
                // nothing is selected.
                curInvoice.deleteSelected();
                invoiceLineRecyViewAdapter.setInvoiceItems(curInvoice.getinvLines());
                invoiceLineRecyViewAdapter.notifyDataSetChanged();
                imgBtnDelete.setVisibility(invoiceLineRecyViewAdapter.anySelected() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        imgBtnAdd = findViewById(R.id.imageButtonAdd);
        imgBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddInvoice();
            }
        });

        imgBtnAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (curInvoice != null) {
                    new AlertDialog.Builder(posContext)
                            .setTitle(R.string.s9_copy_invoice)
                            .setMessage(R.string.s8_copy_invoice_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Copying reuses the same invoice object. It records the old
                                    // id in copyFrom, takes the next number from pref_invoice_id
                                    // and rebuilds the id as shop-pos-number. For example, shop
                                    // "HK", pos "3" and number 106 give "HK-3-106". Status,
                                    // signature, date and payments are reset, and incPosIdCnt is
                                    // set so checkIncrCounter will advance the stored number.
                                    curInvoice.copyFrom = curInvoice.invoiceId;      // Link old invoiceId to
                                    // The next invoice number, as CreateInvoice reads it.
                                    invoiceId = Integer.valueOf(sPref.getString("pref_invoice_id", "100"));
                                    curInvoice.invNbr = invoiceId;                   // new invoice number
                                    curInvoice.status = "open";
                                    curInvoice.signatureData = null;
                                    curInvoice.signedTime ="";
                                    curInvoice.invoiceId = String.format("%s-%s-%s", curInvoice.shopId, curInvoice.posId, curInvoice.invNbr);
                                    curInvoice.invDate = new Date();
                                    curInvoice.lastUpdatedDate = curInvoice.invDate.toString();
                                    curInvoice.invoicePayment = null;
                                    curInvoice.totalPayment = 0.0;
                                    incPosIdCnt = true;
                                    TelteRiaHelper.saveInvoice(curInvoice);
                                    loadInvoice(curInvoice);
                                    dialog.dismiss();
                                }
                            })                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }
                return true;
            }
        });

        imgBtnCust = findViewById(R.id.imageButtonChangeCustomer);
        imgBtnCust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curInvoice != null) {
                    initCustomerInfo();
                }
            }
        });

        imgBtnSave = findViewById(R.id.imageButtonSave);
        imgBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only open invoices are saved here; a posted or void invoice is left unchanged.
                // The button is hidden while no invoice exists, so curInvoice is non-null.
                if (curInvoice.status.equalsIgnoreCase("open")) {
                    TelteRiaHelper.saveInvoice(curInvoice);
                }
            }
        });

        imgBtnSave.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (curInvoice != null) {
                    // postInvoice marks an open invoice as posted and emails it. loadInvoice then
                    // recalculates totals and lets enableObjects switch the screen to the posted
                    // state.
                    postInvoice(curInvoice);
                    loadInvoice(curInvoice);
                }
                return true;
            }
        });

        imgBtnPrint = findViewById(R.id.imageButtonPrint);
        imgBtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curInvoice != null) {
                    // A short press prints the current state without posting; the toast appears
                    // even when no printer could be reached.
                    printInvoiceThermal();
                    Toast.makeText(posContext, getString(R.string.inv_prn), Toast.LENGTH_LONG).show();
                }
            }
        });

        imgBtnPrint.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (curInvoice != null) {
                    postInvoice(curInvoice);
                    // A long press posts, prints on the thermal printer and then reloads, so the
                    // POSTED watermark and locked controls appear.
                    printInvoiceThermal();
                    loadInvoice(curInvoice);
                }
                return true;
            }
        });

        imgBtnLoad = findViewById(R.id.imageButtonLoad);
        imgBtnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner adapter is rebuilt from invoicesList each time, then opened
                // programmatically so one tap shows the saved invoice list.
                setupLoadInvoiceSpinner();
                Spinner spinInvoiceList = findViewById(R.id.spinnerInvoiceList);
                spinInvoiceList.performClick();
            }
        });

        imgBtnLoad.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the QR scanner activity instead of the list.
                initFindPosByBarCode();
                return true;
            }
        });

        imgBtnVoid = findViewById(R.id.imageButtonVoid);
        // Void and delete are only reachable by long press, and VoidInvoice still asks for
        // confirmation before acting.
        imgBtnVoid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                VoidInvoice();
                return true;
            }
        });

        imgBtnPrinter = findViewById(R.id.imageButtonPrinter);
        imgBtnPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press prints an A4 PDF without posting; the long press below posts an
                // open invoice first.
                PrintInvoiceA4(false);
            }
        });
        imgBtnPrinter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PrintInvoiceA4(true);
                return true;
            }
        });

        imgBtnEmail = findViewById(R.id.imageButtonEmail);
        imgBtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curInvoice != null) {
                    // The invoice is saved before the PDF is generated so the file reflects the
                    // stored state. The subject uses only the file name after the last "/", and no
                    // recipient is set, so the user chooses one in the mail app.
                    TelteRiaHelper.saveInvoice(curInvoice);
                    String pdfFilename = PrintHelper.createPdf(curInvoice);
                    if (pdfFilename.length() > 0) {
                        String eMailSubject = String.format("ILIONNO invoice %s has been posted in POS SYSTEM", pdfFilename.substring(pdfFilename.lastIndexOf("/") + 1));
                        String eMailBody = "please create a Sales Order in AX 070 company base on attached POS invoice";
                        emailPdfTo(pdfFilename, "", eMailSubject, eMailBody);
                    }
                }
            }
        });

        imgBtnFooter = findViewById(R.id.imageButtonFooter);
        imgBtnFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFooterRemark();
            }
        });

        imgSignature = findViewById(R.id.imageButtonSignature);
        imgSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The signature button is only visible for posted or void invoices, per enableObjects.
            initSignaturePad();
            }
        });

        if (curInvoice != null) {
            // Runs before enableObjects so the buttons reflect the status of an invoice that was
            // already set when the screen was created.
            loadCurrentInvoice();
        }

        enableObjects();

        if (MainActivity.selectedItems != null && MainActivity.selectedItems.size() > 0) {
            InvoiceObject prevInvoice = curInvoice;
            CreateInvoice();
            // Without an exchange rate CreateInvoice makes no invoice, and no lines are added.
            if (curInvoice == prevInvoice) return;
            // Each selected item is looked up by its id and the first match is added to the new
            // invoice; the adapter is rebound once after all lines are added.
            for (String item : MainActivity.selectedItems) {
                InvoiceLineObject itemsLine = DbHelper.getBatchInfo(item).get(0);
                if (itemsLine != null) curInvoice.addInvoiceLine(itemsLine);
            }
            invoiceLineRecyViewAdapter.setInvoiceItems(curInvoice.getinvLines());
            invoiceLineRecyViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static invoice stops a later PosActivity from reopening this invoice
        // through the loadCurrentInvoice path.
        curInvoice = null;
        super.onDestroy();
    }

    /**
     * Turns the typed text into invoice lines. "." is shorthand for the "MISC" item and "-" for
     * "Discount". If exactly one record comes back, it is added only when its batch id is
     * non-empty; otherwise the hint reports "not found". More than 500 matches only shows a
     * warning. Zero or 2 to 500 matches open the item chooser, so zero results show a chooser with
     * only its prompt row.
     */
    public void searchInput() {
        String searchStr = edInputStr.getText().toString();
        if (searchStr.equalsIgnoreCase(".")) {
            searchStr = "MISC";
        }        else
        if (searchStr.equalsIgnoreCase("-")) {
            searchStr = "Discount";
        }
        List<InvoiceLineObject> rItems = DbHelper.getBatchInfo(searchStr);
        if (rItems.size() == 1) { // Found correct item
            if (rItems.get(0).getBatchId().length() > 0) {
                // The hint keeps the last successful search string visible after the field is
                // cleared below, so the clerk sees what was just added.
                curInvoice.addInvoiceLine(rItems.get(0));
                edInputStr.setHint(searchStr);
            } else {
                edInputStr.setHint(searchStr + " not found");
            }
            invoiceLineRecyViewAdapter.setInvoiceItems(curInvoice.getinvLines());
            invoiceLineRecyViewAdapter.notifyDataSetChanged();
        } else if (rItems.size() > 500) {
                new AlertDialog.Builder(posContext)
                .setMessage(R.string.too_many_items)
                .show();
        } else {
            initItemChooser(rItems);
        }
        // The input is always cleared, whichever branch ran, so the next scan starts from an empty
        // field.
        edInputStr.setText("");
    }


    // Show total based on current invoice
    static void updateTotal() {
        // The net field defaults to "-" and shows a number only when netAmount is non-zero. For
        // example, a fully paid invoice with net 0.00 displays "-".
        tvNet.setText("-");
        if (curInvoice == null) {
            etInvTotal.setText("0.00");
            tvTotalLabel.setText(R.string.total);
        } else {
            // Grouped two-decimal format: 12345.5 is shown as "12,345.50". The label gets the
            // invoice currency appended, for example "Total RMB" when the total string is "Total".
            DecimalFormat df = new DecimalFormat("#,##0.00");
            etInvTotal.setText(df.format(curInvoice.invoiceTotal));
            tvTotalLabel.setText(String.format("%s %s", posContext.getString(R.string.total), curInvoice.getInvCurrency()));
            if (curInvoice.netAmount > 0.0 || curInvoice.netAmount < 0.0) {
                tvNet.setText(df.format(curInvoice.netAmount));
            }
        }
    }

    private void AddInvoice() {
            // Asks for confirmation only when an editable invoice would be replaced; after a
            // posted or void invoice, or when there is none, a new one is created directly. The
            // old invoice is not saved here.
            if (curInvoice != null && !curInvoice.status.contentEquals("posted") && !curInvoice.status.contentEquals("void")) {
                new AlertDialog.Builder(posContext)
                        .setMessage(getString(R.string.msg_replace_invoice))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CreateInvoice();
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                CreateInvoice();
            }
    }

    private void CreateInvoice() {
            // Builds a fresh open invoice from preference defaults. The default currency's rate
            // must be at least 0.001. Otherwise the user sees an error and the method returns
            // without touching curInvoice, which is what onCreate's before-and-after comparison
            // detects.
            String defaultCurrency = sPref.getString("pref_currency_default", "RMB");
            float defCurrRate = getExchRate(defaultCurrency); // Load default currency exchange rate
            if (defCurrRate < 0.001) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.s7_exch_rate_error)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return;
            }

            Toast.makeText(this, R.string.s7_new_invoice, Toast.LENGTH_SHORT).show();
            edInputStr.setHint(R.string.word_batch_id);
            // The number is only read here; the stored value is advanced later by
            // checkIncrCounter, because incPosIdCnt is set at the end of this method.
            invoiceId = Integer.valueOf(sPref.getString("pref_invoice_id", "100"));      // Last invoice ID
            curInvoice = new InvoiceObject(posId, invoiceId);                            // Create invoice object
            curInvoice.invCustomerName = sPref.getString("pref_customer_name", "VIP"); // default customer
            curInvoice.invCurrency = defaultCurrency;
            curInvoice.exchRate = defCurrRate;                                          // Exchange rate
            // A rate of 1 keeps prices unchanged; the value is parsed from a string preference.
            curInvoice.discountRate = Double.valueOf(sPref.getString("pref_discount_rate", "1"));     // Discount rate by default 1(no change)
            curInvoice.salesPerson = sPref.getString("pref_sales_person", "ILIONNO");    // Sales operator
            curInvoice.showCodePrice = sPref.getBoolean("pref_show_codeprice", false);   // Load Code Price info by default
            curInvoice.shopId = sPref.getString("pref_shopId", "HK");
            curInvoice.salesTax = shopInfo.salesTax;                                    // Add this after shop info loaded
            curInvoice.salesTaxName = shopInfo.salesTaxName;

            // Print event & event footer
            String event = sPref.getString("pref_event", " no event");
            // " no event", with its leading space, is the preference default meaning "no event";
            // only a different value attaches the event name and its footer to the invoice.
            if (event != null && !event.equalsIgnoreCase(" no event")) {
                curInvoice.event = event;
                curInvoice.eventFooter = sPref.getString("pref_event_footer", "");
            }

            // The adapter is rebuilt for the new invoice's empty line list before totals are
            // computed, so the list and the total both start at zero.
            createInvoiceLineAdapter(); // Empty
            curInvoice.caluInvoiceTotal();

            // Marks the new number as unused so the first checkIncrCounter call after this invoice
            // advances pref_invoice_id.
            incPosIdCnt = true;
            enableObjects();
            edInputStr.requestFocus();
    }

    // Use for original post and invoice copy from POSTED
    public static void loadInvoice(InvoiceObject _inv) {
        // Static so other classes can hand an invoice to the screen. Shop info is requested only
        // when the invoice has a shop id. Totals are recalculated before the adapter and total
        // field are refreshed, so both show current values.
        curInvoice = _inv;
        if (curInvoice.shopId != null && curInvoice.shopId.length() > 0) {
            TelteRiaHelper.getShopInfo(curInvoice.shopId, null);
        }
        curInvoice.caluInvoiceTotal();
        createInvoiceLineAdapter();
        updateTotal();
        edInputStr.setHint(R.string.word_batch_id);
        enableObjects();
    }


    // Rebuild the invoice line adapter for the current invoice
    private static void createInvoiceLineAdapter() {
        // A null invoice gives an empty adapter with rate 0.0; otherwise the adapter shares the
        // invoice's own line list and exchange rate. Installing a new adapter and layout manager
        // drops any selection state from the old list.
        if (curInvoice == null) {
            invoiceLineRecyViewAdapter = new InvoiceLineRecyViewAdapter(posContext, null, 0.0);
        } else {
            invoiceLineRecyViewAdapter = new InvoiceLineRecyViewAdapter(posContext, curInvoice.getinvLines(), curInvoice.exchRate);
        }
        rvInvoiceItems.setAdapter(invoiceLineRecyViewAdapter);
        rvInvoiceItems.setLayoutManager(new LinearLayoutManager(posContext));
    }

    // load current invoice when activity change (e.g. batch catalog)
    private void loadCurrentInvoice() {
        // The exchange rate is re-read from preferences for the invoice's currency, so a rate
        // changed in settings since the invoice was made takes effect here. A missing or unknown
        // currency rate becomes 0.
        curInvoice.exchRate = getExchRate(curInvoice.invCurrency);
        createInvoiceLineAdapter();
        edInputStr.setHint(R.string.word_batch_id);
        curInvoice.caluInvoiceTotal();
    }


    private void postInvoice(InvoiceObject _inv) {
        // Only an open invoice changes: it becomes "posted", its date is set to the posting time
        // and it is saved. The email to AxOperatorEmail is started for any status, so posting an
        // already posted invoice resends it.
        if (_inv.status.equalsIgnoreCase("open")) {
            _inv.status = "posted";
            _inv.invDate = new Date();
            TelteRiaHelper.saveInvoice(_inv);
        }
        emailCSVTo(AxOperatorEmail);
    }

    private void VoidInvoice() {
        new AlertDialog.Builder(posContext)
                .setTitle("VOID or DELETE invoice")
                .setMessage("This will void or delete current invoice, continue?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A posted invoice is kept, marked "void", saved, reported by email and
                        // reloaded so the VOID watermark shows. Any other status deletes the
                        // stored invoice and clears the screen. In practice this is an open
                        // invoice, since enableObjects hides this button for void ones.
                        if (curInvoice.status.contentEquals("posted")) {
                            curInvoice.status = "void";
                            TelteRiaHelper.saveInvoice(curInvoice);
                            emailCSVTo(AxOperatorEmail);
                            loadInvoice(curInvoice);
                        } else {
                            TelteRiaHelper.deleteInvoice(curInvoice);
                            clearCurrentInvoice();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void clearCurrentInvoice() {
        // Setting curInvoice to null first makes createInvoiceLineAdapter, updateTotal and
        // enableObjects all take their "no invoice" branches.
        curInvoice = null;
        createInvoiceLineAdapter();
        updateTotal();
        enableObjects();
    }

    private void setPayAmt(EditText edPaymentAmount) {
        // Prefills the amount for the selected method. With no payments, it is the net amount.
        // Otherwise the method's earlier amount is added back, because Ok replaces that amount.
        // For example, net 30.00 with CASH already 50.00 prefills "80.00", the cash total that
        // would bring the net to zero.
        if (curInvoice.invoicePayment == null) {
            edPaymentAmount.setText(String.format("%1.2f", curInvoice.netAmount));
        } else {
            Double pPay = curInvoice.invoicePayment.get(VariablesHelper.payByMethod);
            if (pPay == null) pPay = 0.0;
            edPaymentAmount.setText(String.format("%1.2f", curInvoice.netAmount + pPay));
            edPaymentAmount.selectAll();
        }
    }

    private void initPopupPayment() {
        // Shows a focusable popup for recording payments by method. Each radio button stores its
        // method in VariablesHelper and prefills the amount. Ok writes one amount per method into
        // invoicePayment, recalculates and saves. Closed invoices get a read-only view.
        ConstraintLayout mainLayout = findViewById(R.id.pos_main_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_payment, null);
        int width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        int height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow pwPayment = new PopupWindow(popupView, width, height, focusable);
        pwPayment.showAtLocation(mainLayout, Gravity.CENTER, 0, -500);

        final EditText edPaymentAmount = popupView.findViewById(R.id.editTextPaymentAmount);

        final RadioButton rbCash = popupView.findViewById(R.id.radioButtonCash);
        rbCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCash.isChecked()) {
                    VariablesHelper.setPayBy("CASH");
                    setPayAmt(edPaymentAmount);
                }
            }
        });

        final RadioButton rbVISA = popupView.findViewById(R.id.radioButtonVisaMaster);
        rbVISA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbVISA.isChecked()) {
                    VariablesHelper.setPayBy("CREDIT CARD");
                    setPayAmt(edPaymentAmount);
                }
            }
        });

        final RadioButton rbCheck = popupView.findViewById(R.id.radioButtonCheck);
        rbCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck.isChecked()) {
                    VariablesHelper.setPayBy("CHECK");
                    setPayAmt(edPaymentAmount);
                }
            }
        });

        final RadioButton rbEPS = popupView.findViewById(R.id.radioButtonEPS);
        rbEPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbEPS.isChecked()) {
                    VariablesHelper.setPayBy("EPS");
                    setPayAmt(edPaymentAmount);
                }
            }
        });

        final RadioButton rbUP = popupView.findViewById(R.id.radioButtonUnionPay);
        rbUP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbUP.isChecked()) {
                    VariablesHelper.setPayBy("UNIONPAY");
                    setPayAmt(edPaymentAmount);
                }
            }
        });

        TextView tvInvoiceTotal = popupView.findViewById(R.id.textViewPaymentTotal);
        // Amounts are formatted with grouping and two decimals in a 10-character field, for
        // example 1234.5 as "  1,234.50". The tax label falls back to "Tax" when the invoice has
        // no tax name.
        tvInvoiceTotal.setText(String.format("Invoice total: %,10.2f", curInvoice.invoiceTotal));
        TextView tvTax = popupView.findViewById(R.id.textViewTax);
        tvTax.setText(String.format("%s (%s%%): %,10.2f", curInvoice.salesTaxName == null ? "Tax" : curInvoice.salesTaxName,
                                                        curInvoice.salesTax, curInvoice.salesTaxAmount));
        TextView tvInvoiceGrandTotal = popupView.findViewById(R.id.textViewGrandTotal);
        tvInvoiceGrandTotal.setText(String.format("Invoice grand total: %,10.2f", curInvoice.invoiceGrandTotal));
        TextView tvPaymentList = popupView.findViewById(R.id.textViewPaymentList);
        String payList = "";
        boolean LF = false;
        if (curInvoice.invoicePayment != null) {
            // Each recorded method appears on its own line; the LF flag puts the newline only
            // between entries, never before the first.
            for (Map.Entry<String, Double> entry : curInvoice.invoicePayment.entrySet()) {
                if (LF) payList += "\n";
                else LF = true;
                payList += String.format("Received %s %1.2f", entry.getKey(), entry.getValue());
            }
        }
        tvPaymentList.setText(payList);

        final TextView tvNetAmount = popupView.findViewById(R.id.textViewNetAmount);
        tvNetAmount.setText(String.format("Net: %,10.2f", curInvoice.netAmount));
        // Red means money is still owed (net above zero); zero or negative net is shown in blue.
        tvNetAmount.setTextColor(curInvoice.netAmount > 0 ? Color.RED : Color.BLUE);
        edPaymentAmount.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String payment = ((EditText) v).getText().toString();
                double tPayment = 0.0;
                if (payment.length() > 0) {
                    try {
                        tPayment = Double.valueOf(payment);
                    } catch (Exception e) {
                    }
                }
                // As Ok replaces the amount of the selected method, the preview adds that amount
                // back to the net amount before it subtracts the one being typed.
                Double pPay = curInvoice.invoicePayment == null ? null : curInvoice.invoicePayment.get(VariablesHelper.payByMethod);
                double tNet = curInvoice.netAmount + (pPay == null ? 0.0 : pPay) - tPayment;
                tvNetAmount.setText(String.format("Net: %,10.2f", tNet));
                return false;
            }
        });

        // Confirm payment
        Button btOk = popupView.findViewById(R.id.buttonOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method is read again from the radio buttons rather than trusted from
                // VariablesHelper. If none matches, CASH is used, the same default as the initial
                // performClick.
                String payBy = rbEPS.isChecked() ? "EPS" :
                    rbUP.isChecked() ? "UNIONPAY" :
                        rbVISA.isChecked() ? "CREDIT CARD" :
                            rbCheck.isChecked() ? "CHECK" : "CASH";
                VariablesHelper.setPayBy(payBy);

                double pAmt = 0.0;
                String s = edPaymentAmount.getText().toString();
                // As in the preview above, text that does not parse counts as 0.
                if (s.length() > 0) {
                    try {
                        pAmt = Double.valueOf(s);
                    } catch (NumberFormatException e) {
                    }
                }

                if (curInvoice.invoicePayment == null)
                    curInvoice.invoicePayment = new HashMap<String,Double>();
                // put replaces any earlier amount for the same method instead of adding to it. An
                // amount of 0 then removes the entry, so entering 0 for CHECK deletes a recorded
                // check payment.
                curInvoice.invoicePayment.put(payBy, pAmt);
                if (curInvoice.invoicePayment.get(payBy) == 0.0) curInvoice.invoicePayment.remove(payBy);
                // The totals are recalculated from the updated payment map, shown on the main
                // screen and saved before the popup closes.
                curInvoice.caluInvoiceTotal();
                updateTotal();
                TelteRiaHelper.saveInvoice(curInvoice);
                pwPayment.dismiss();
            }
        });

        Button btCancel = popupView.findViewById(R.id.buttonCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwPayment.dismiss();
            }
        });

        // For posted or void invoices the popup only shows figures: Ok is hidden, and every
        // payment method and the amount field are disabled.
        if (!curInvoice.status.equalsIgnoreCase("open")) {
            btOk.setVisibility(View.INVISIBLE);
            RadioGroup rgPM = popupView.findViewById(R.id.radioGroupPaymentMethod);
            for (int i = 0; i < rgPM.getChildCount(); i++) {
                rgPM.getChildAt(i).setEnabled(false);
            }
            edPaymentAmount.setEnabled(false);
        }

        InputMethodManager imm =(InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
        // The soft keyboard is forced open for amount entry, and the dismiss listener hides it
        // again however the popup is closed.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        pwPayment.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                InputMethodManager imm =(InputMethodManager) PosActivity.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
            }
        });
        // The click checks Cash, stores it as the method and prefills the amount, so the popup
        // always opens with a usable default.
        rbCash.performClick(); // Default is cash
    }

    // Let the user pick one of several matching items
    public void initItemChooser(final List<InvoiceLineObject> _items) {
        // The one-element array lets the anonymous listener reassign the chosen item. Row 0 is a
        // prompt, so spinner row i maps to _items index i - 1. For example, row 2 is the second
        // match, printed as "2. batchId itemId price".
        final InvoiceLineObject[] rItem = {null};
        Spinner spItemChooser = findViewById(R.id.spinnerItemChooser);
        ArrayList<String> spinItemArray = new ArrayList<>();
        spinItemArray.add(getString(R.string.select_rcd));
        for (int i = 0 ; i < _items.size(); i++) {
            rItem[0] = _items.get(i);
            spinItemArray.add(String.format("%s. %-12s  %-12s  %s", i + 1,
                    rItem[0].batchId, rItem[0].itemId, rItem[0].cPrice));
        }
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(posContext, android.R.layout.simple_list_item_activated_1, spinItemArray);
        spItemChooser.setAdapter(spinAdapter);
        spItemChooser.performClick();
        spItemChooser.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0, including the selection reported when the adapter is first set, is
                // ignored. A real pick writes the batch id into the input and clicks scan, which
                // runs searchInput again with that id.
                if (i > 0) {
                    rItem[0] = _items.get(i - 1);
                    edInputStr.setText(rItem[0].getBatchId());
                    imgBtnScan.performClick();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows a popup for editing the invoice header. Currency and discount rate are locked once the
     * invoice has lines. Name, sales person, date and currency are locked for posted or void
     * invoices. Ok applies the changes only when the chosen currency has a rate.
     */
    private void initCustomerInfo() {
        ConstraintLayout mainLayout = findViewById(R.id.pos_main_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_cust_info, null);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow pwCustomer = new PopupWindow(popupView, width, height, focusable);
        pwCustomer.showAtLocation(mainLayout, Gravity.CENTER, 0, -500);

        TextView tvInvoiceId = popupView.findViewById(R.id.textViewInvoiceId);
        tvInvoiceId.setText(curInvoice.invoiceId);

        EditText etInvDate = popupView.findViewById(R.id.editTextInvoiceDate);
        etInvDate.setText(DateFormat.format("yyyy.MM.dd HH:mm:ss", curInvoice.invDate));
        etInvDate.setKeyListener(null);

        final Spinner spCurrency = popupView.findViewById(R.id.spinnerCurrency);
        String[] arrayListCurr = TelteRiaHelper.CurrencyList.toArray(new String[TelteRiaHelper.CurrencyList.size()]);
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(posContext, android.R.layout.simple_list_item_activated_1, arrayListCurr);
        spCurrency.setAdapter(spinAdapter);
        // getPosition returns -1 when the invoice currency is not in CurrencyList.
        spCurrency.setSelection(spinAdapter.getPosition(curInvoice.invCurrency));
        if (!curInvoice.invLines.isEmpty()) {
            spCurrency.setEnabled(false);
        }

        TextView tvEvent = popupView.findViewById(R.id.textViewEvent);
        // " no event" with a leading space is the same sentinel CreateInvoice uses for "no event".
        if (curInvoice.event != null && !curInvoice.event.equalsIgnoreCase(" no event")) {
            tvEvent.setText(curInvoice.event + " event");
        }
        tvEvent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                Toast t = Toast.makeText(posContext, R.string.s10_change_event, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP, 0, 0);
                t.show();
                return false;
            }
        });

        final EditText etCustName = popupView.findViewById(R.id.editTextCustomerName);
        etCustName.setText(curInvoice.invCustomerName);

        final EditText etCustEmail = popupView.findViewById(R.id.editTextCustomerEmail);
        etCustEmail.setText(curInvoice.invCustomerEmail);

        final EditText etSales = popupView.findViewById(R.id.editTextSalesPerson);
        etSales.setText(curInvoice.salesPerson);

        final EditText etDiscRate = popupView.findViewById(R.id.editTextDiscountRate);
        etDiscRate.setText(String.valueOf(curInvoice.discountRate));
        // Tapping the discount field only explains why it is locked when lines exist; the key
        // listener removed below is what actually blocks typing.
        etDiscRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!curInvoice.getinvLines().isEmpty()) {
                    new AlertDialog.Builder(posContext)
                            .setMessage(R.string.s3_cannot_change_discount_rate)
                            .show();
                }
            }
        });
        if (!curInvoice.getinvLines().isEmpty()) {
            etDiscRate.setKeyListener(null);        // Discount rate can NOT be changed
        }

        final CheckBox cbPrintCustName = popupView.findViewById(R.id.checkBoxShowCustName);
        cbPrintCustName.setChecked(curInvoice.printCustName);

        final CheckBox cbPrintSalesName = popupView.findViewById(R.id.checkBoxShowSalesName);
        cbPrintSalesName.setChecked(curInvoice.printSalesName);

        final CheckBox cbShowCodePrice = popupView.findViewById(R.id.checkBoxShowCodePrice);
        cbShowCodePrice.setChecked(curInvoice.showCodePrice);

        if (curInvoice.status.contentEquals("posted") || curInvoice.status.contentEquals("void")) {
            etInvDate.setKeyListener(null);
            etCustName.setKeyListener(null);
            etSales.setKeyListener(null);
            spCurrency.setEnabled(false);
        }

        Button btnOkCustInfo = popupView.findViewById(R.id.buttonOkCustomerInfo);
        btnOkCustInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All header fields are written to the invoice before the exchange rate check. If
                // the chosen currency has no rate, these edits stay on the invoice while the
                // currency and rate stay unchanged and the popup remains open.
                String nCurr = spCurrency.getSelectedItem().toString();
                curInvoice.invCustomerName = etCustName.getText().toString();
                curInvoice.salesPerson = etSales.getText().toString();
                // An empty or non-numeric discount field keeps the invoice's rate.
                try {
                    curInvoice.discountRate = Double.valueOf(etDiscRate.getText().toString());
                } catch (NumberFormatException e) {
                }
                curInvoice.showCodePrice = cbShowCodePrice.isChecked();
                curInvoice.printCustName = cbPrintCustName.isChecked();
                curInvoice.printSalesName = cbPrintSalesName.isChecked();
                curInvoice.invCustomerEmail = etCustEmail.getText().toString();
                float exchRate = getExchRate(nCurr);
                // A valid rate is pushed into the adapter as well as the invoice, so each line's
                // converted price redraws together with the new totals.
                if (exchRate > 0.0) {
                    curInvoice.invCurrency = nCurr;
                    curInvoice.exchRate = exchRate;
                    invoiceLineRecyViewAdapter.exchRate = curInvoice.exchRate;
                    curInvoice.caluInvoiceTotal();
                    updateTotal();
                    invoiceLineRecyViewAdapter.notifyDataSetChanged();
                    pwCustomer.dismiss();
                } else {
                    new AlertDialog.Builder(posContext)
                            .setMessage(R.string.s2_no_exchange_rate)
                            .show();

                }
            }
        });
        Button btnCancel = popupView.findViewById(R.id.buttonCancelCustomerInfo);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwCustomer.dismiss();
            }
        });

        ImageButton ibFindCustomer = popupView.findViewById(R.id.imageButtonFindCustomer);
        ibFindCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a customer from the list is allowed only for open invoices; other
                // statuses get an explanatory message instead.
                if (curInvoice.status.equalsIgnoreCase("open")) {
                    findCustomer(etCustName, etCustEmail);
                } else {
                    new AlertDialog.Builder(posContext)
                            .setMessage(R.string.s1_change_customer)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Shows a searchable customer list at the top of the screen. It starts with
     * DbHelper.getFilteredCustomer("") and re-filters on every edit of the search field. Tapping
     * or long-pressing a row copies the customer's name, vipNo account and email into the invoice
     * and into the header popup's fields, then closes the list.
     */
    private void findCustomer(final EditText etCustName, final EditText etCustEmail) {
        ConstraintLayout mainLayout = findViewById(R.id.pos_main_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_find_customer, null);

        int width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        int height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow pwFindCustomer = new PopupWindow(popupView, width, height, focusable);
        pwFindCustomer.showAtLocation(mainLayout, Gravity.TOP, 0, 0);

        final ListView lvCustomers = popupView.findViewById(R.id.listViewFilteredCustomer);
        ArrayList<CustomerObject>listCustomer = DbHelper.getFilteredCustomer("");
        final CustomerAdapter customerAdapter = new CustomerAdapter(posContext, listCustomer);
        lvCustomers.setAdapter(customerAdapter);
        lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                curInvoice.invCustomerName = customerAdapter.customerList.get(position).custCnName;
                curInvoice.custAccount = customerAdapter.customerList.get(position).vipNo;
                curInvoice.invCustomerEmail = customerAdapter.customerList.get(position).custEmail;
                etCustName.setText(curInvoice.invCustomerName);
                etCustEmail.setText(curInvoice.invCustomerEmail);
                pwFindCustomer.dismiss();
            }
        });
        lvCustomers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                curInvoice.invCustomerName = customerAdapter.customerList.get(position).custCnName;
                curInvoice.custAccount = customerAdapter.customerList.get(position).vipNo;
                curInvoice.invCustomerEmail = customerAdapter.customerList.get(position).custEmail;
                etCustName.setText(curInvoice.invCustomerName);
                etCustEmail.setText(curInvoice.invCustomerEmail);
                pwFindCustomer.dismiss();
                return true;
            }
        });

        EditText etSearchString = popupView.findViewById(R.id.editTextSearchString);
        etSearchString.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter's list is replaced with the new filter result and the adapter is
                // attached again. Position p in the listeners then indexes the current
                // customerList, not an earlier one.
                customerAdapter.customerList = DbHelper.getFilteredCustomer(s.toString());
                customerAdapter.notifyDataSetChanged();
                lvCustomers.setAdapter(customerAdapter);
                // re-initialize listener
                lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        curInvoice.invCustomerName = customerAdapter.customerList.get(position).custCnName;
                        curInvoice.custAccount = customerAdapter.customerList.get(position).vipNo;
                        curInvoice.invCustomerEmail = customerAdapter.customerList.get(position).custEmail;
                        etCustName.setText(curInvoice.invCustomerName);
                        etCustEmail.setText(curInvoice.invCustomerEmail);
                        pwFindCustomer.dismiss();
                    }
                });
                lvCustomers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        curInvoice.invCustomerName = customerAdapter.customerList.get(position).custCnName;
                        curInvoice.custAccount = customerAdapter.customerList.get(position).vipNo;
                        curInvoice.invCustomerEmail = customerAdapter.customerList.get(position).custEmail;
                        etCustName.setText(curInvoice.invCustomerName);
                        etCustEmail.setText(curInvoice.invCustomerEmail);
                        pwFindCustomer.dismiss();
                        return true;
                    }
                });
            }
        });

        Button btCancel = popupView.findViewById(R.id.buttonFilterCustCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwFindCustomer.dismiss();
            }
        });
    }

    private void initFooterRemark() {

        ConstraintLayout mainLayout = findViewById(R.id.pos_main_layout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupFooterRemark = inflater.inflate(R.layout.layout_footer_remark, null);
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        final PopupWindow pwFooterRemark = new PopupWindow(popupFooterRemark, w, h, true);
        pwFooterRemark.showAtLocation(mainLayout, Gravity.CENTER, 0, -500);

        EditText etFooterRemark = popupFooterRemark.findViewById(R.id.editTextFooterRemark);
        // An empty or missing remark shows the remark string resource as a starting text.
        if (curInvoice.footerRemark == null || curInvoice.footerRemark.length() == 0) {
            etFooterRemark.setText(R.string.remark);
        } else {
            etFooterRemark.setText(curInvoice.footerRemark);
        }

        Button btnOk = popupFooterRemark.findViewById(R.id.buttonFooterOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etFooterRemark = popupFooterRemark.findViewById(R.id.editTextFooterRemark);
                curInvoice.footerRemark = etFooterRemark.getText().toString();
                // Text equal to "Remark:\n", ignoring case, is stored as an empty remark. Anything
                // else, including an empty field, is kept as typed.
                if (curInvoice.footerRemark.equalsIgnoreCase("Remark:\n")) {
                    curInvoice.footerRemark = "";
                }
                pwFooterRemark.dismiss();
            }
        });
        Button btnCancel = popupFooterRemark.findViewById(R.id.buttonFooterCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwFooterRemark.dismiss();
            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Asks the keyboard to appear for the remark field; unlike the payment popup, nothing
        // hides it on dismiss.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
    }

    private void initSignaturePad() {
        String msg = "";
        // Builds the text shown above the signature pad. The total and tax lines appear only when
        // a tax amount exists, followed by the grand total, each payment and the remaining net
        // amount in the invoice currency.
        if (curInvoice.salesTaxAmount != 0) {
            msg += String.format(getString(R.string.invoice_total), curInvoice.invoiceTotal);
            msg += String.format("%s (%s%%): %,1.2f\n", curInvoice.salesTaxName, curInvoice.salesTax, curInvoice.salesTaxAmount);
        }
        msg += String.format(getString(R.string.inv_grand_ttl), curInvoice.invCurrency, curInvoice.invoiceGrandTotal);
        if (curInvoice.invoicePayment != null) {
            for (Map.Entry<String, Double> entry : curInvoice.invoicePayment.entrySet()) {
                msg += String.format(getString(R.string.pay_in), entry.getKey(), entry.getValue());
            }
        }
        msg += String.format(getString(R.string.net_amt_in), curInvoice.invCurrency, curInvoice.netAmount);

        PopUpSignature popUpSignature = new PopUpSignature(posContext, findViewById(R.id.pos_main_layout))
            .setHeader(msg)
            .setPreviousSignature(curInvoice.convertSignatureBmp())
            .setPreviousSignedTime(curInvoice.signedTime)
            .setFooter(getString(R.string.cust_sign))
            .setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming stores the drawn signature and the current time on the invoice
                    // and saves it before closing the pad; cancelling leaves the earlier signature
                    // in place.
                    curInvoice.signatureData = PopUpSignature.getSignature();
                    curInvoice.signedTime = new Date().toString();
                    TelteRiaHelper.saveInvoice(curInvoice);
                    PopUpSignature.closeWindow();
                }
            });
        popUpSignature.show();
    }

    private void initFindPosByBarCode() {
            startActivity(new Intent(posActivity, PopupQrScan.class));
    }

    // Show or enable controls according to the current invoice status
    private static void enableObjects() {
        // Static so other classes can refresh the buttons after changing curInvoice. With no
        // invoice, the action buttons are hidden and input is disabled. Otherwise status decides:
        // "open" allows scanning, editing lines, saving and voiding, but no signature. "posted"
        // locks lines, shows the POSTED watermark and allows signing and voiding. "void" locks
        // everything, hides save and void, and still shows the signature.
        if (curInvoice == null) {
            imgBtnCust.setVisibility(View.INVISIBLE);
            imgBtnSave.setVisibility(View.INVISIBLE);
            imgBtnPrint.setVisibility(View.INVISIBLE);
            imgBtnPrinter.setVisibility(View.INVISIBLE);
            imgBtnVoid.setVisibility(View.INVISIBLE);
            imgBtnEmail.setVisibility(View.INVISIBLE);
            imgSignature.setVisibility(View.INVISIBLE);
            imgBtnFooter.setVisibility(View.INVISIBLE);
            tvWatermark.setVisibility(View.INVISIBLE);
            edInputStr.setEnabled(false);
        } else {
            imgBtnCust.setVisibility(View.VISIBLE);
            imgBtnPrint.setVisibility(USE_THERMAL_PRINTER ? View.VISIBLE : View.INVISIBLE);
            imgBtnPrinter.setVisibility(View.VISIBLE);
            // The delete button is hidden on every reload because the rebuilt adapter starts with
            // nothing selected.
            imgBtnDelete.setVisibility(View.INVISIBLE);
            imgBtnEmail.setVisibility(View.VISIBLE);
            imgBtnFooter.setVisibility(View.VISIBLE);
            // A status outside these three matches no case, so the scan, input, save, void and
            // signature controls keep their previous state.
            switch (curInvoice.status) {
                case "open":
                    imgBtnScan.setEnabled(true);
                    edInputStr.setEnabled(true);
                    tvWatermark.setVisibility(View.INVISIBLE);
                    imgBtnSave.setVisibility(View.VISIBLE);
                    imgBtnVoid.setVisibility(View.VISIBLE);
                    invoiceLineRecyViewAdapter.disableAll(false);
                    imgSignature.setVisibility(View.INVISIBLE); // Allow signature only after posted
                    break;
                case "posted":
                    imgBtnScan.setEnabled(false);
                    edInputStr.setEnabled(false);
                    imgBtnCust.setVisibility(View.VISIBLE);
                    imgBtnSave.setVisibility(View.VISIBLE);
                    imgBtnVoid.setVisibility(View.VISIBLE);
                    invoiceLineRecyViewAdapter.disableAll(true);
                    tvWatermark.setText("POSTED");
                    tvWatermark.setVisibility(View.VISIBLE);
                    imgBtnVoid.setVisibility(View.VISIBLE);
                    imgSignature.setVisibility(View.VISIBLE);
                    break;
                case "void":
                    imgBtnScan.setEnabled(false);
                    edInputStr.setEnabled(false);
                    invoiceLineRecyViewAdapter.disableAll(true);
                    tvWatermark.setText("VOID");
                    tvWatermark.setVisibility(View.VISIBLE);
                    imgBtnVoid.setVisibility(View.INVISIBLE);
                    imgBtnSave.setVisibility(View.INVISIBLE);
                    imgBtnVoid.setVisibility(View.INVISIBLE);
                    imgSignature.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void checkPosAuthorization() {
        // POS_AUTHORIZED comes from MainActivity. When it is false, the dialog cannot be cancelled
        // and its OK button finishes the activity.
        boolean keeAllowed = MainActivity.POS_AUTHORIZED;
        if (!keeAllowed) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_not_authorized)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            posActivity.finish();
                        }
                    })
                    .show()
                    .setCancelable(false);
        }
    }

    /**
     * Sends a PDF through the system chooser. An empty address leaves the recipient to the user.
     * The file is shared through a FileProvider URI whose authority string must match the provider
     * this app declares. The new-task flag is set because the intent is started from the stored
     * posContext.
     */
    static void emailPdfTo (String _pdfFilename, String _emailAddress, String _subject, String _body) {
        Intent iEmail = new Intent(Intent.ACTION_SEND);

        iEmail.setType("text/html");
        if (_emailAddress.length() > 0) {
            iEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{ _emailAddress });
        }
        iEmail.putExtra(Intent.EXTRA_SUBJECT, _subject);
        iEmail.putExtra(Intent.EXTRA_TEXT, _body);

        // Get the URI for the attachment
        Uri uri = FileProvider.getUriForFile(posContext,
                "com.elraria.panhui.ilionnocatalog.fileprovider",
                new File(_pdfFilename)
            );
        if (uri != null)
            iEmail.putExtra(Intent.EXTRA_STREAM, uri);

        iEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        posContext.startActivity(Intent.createChooser(iEmail, "Sending email..."));
    }

    /**
     * Emails the current invoice as a plain-text block for the operator. The header fields come
     * between ">START>>>>>PH>>>>>" and ">START>>>>>PL>>>>>", the lines follow, and ">END>>>"
     * closes the body; every field line starts with ">". Nothing is sent when no invoice is open.
     * The send intent is started directly, without a chooser.
     */
    static void emailCSVTo (String _emailAddress) {
        String mBody;
        if (curInvoice == null) return;

        Intent iEmail = new Intent(Intent.ACTION_SEND);

        iEmail.setType("text/html");
        if (_emailAddress.length() > 0) {
            iEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{_emailAddress});
        }
        iEmail.putExtra(Intent.EXTRA_SUBJECT,
                String.format("ILIONNO invoice %s has been posted in POS SYSTEM",
                    curInvoice.getInvoiceId()));

        mBody = "please create a Sales Order in AX company 070, base on attached POS invoice\n\n";
        mBody += ">START>>>>>PH>>>>>\n";
        mBody += String.format(">SHOP ID: %s\n", curInvoice.shopId);
        mBody += String.format(">INVOICE ID: %s\n", curInvoice.getInvoiceId());
        mBody += String.format(">INVOICE DATE: %s\n", curInvoice.invDate);
        mBody += String.format(">CURRENCY: %s\n", curInvoice.getInvCurrency());
        mBody += String.format(">EVENT: %s\n", curInvoice.event);
        if (curInvoice.invoicePayment != null) {
          for (Map.Entry<String, Double> entry : curInvoice.invoicePayment.entrySet()) {
            mBody += String.format(">PAYMENT: %s %s\n", entry.getKey(), entry.getValue());
            }
        }
        mBody += String.format(">ACCOUNT NUM: %s\n", curInvoice.custAccount);
        mBody += String.format(">CUSTOMER NAME: %s\n", curInvoice.getInvCustomerName());
        mBody += String.format(">SALES/OP: %s\n", curInvoice.getSalesPerson());
        mBody += String.format(">STATUS: %s\n", curInvoice.status);
        mBody += String.format(">DISCOUNT RATE: %s\n", curInvoice.discountRate);
        mBody += String.format(">EXCHANGE RATE: %s\n", curInvoice.exchRate);

        mBody += String.format(">TOTAL DISCOUNT: %s\n", curInvoice.getTotalDiscountedAmount());
        mBody += String.format(">INVOICE TOTAL: %s\n", curInvoice.getInvoiceTotal());
        mBody += String.format(">TOTAL PAYMENT AMOUNT: %s\n", curInvoice.totalPayment);
        mBody += String.format(">NET AMOUNT: %s\n", curInvoice.getNetAmount());
        mBody += String.format(">SALES TAX: %s\n", curInvoice.salesTax);
        mBody += String.format(">SALES TAX AMOUNT: %s\n", curInvoice.salesTaxAmount);

        mBody += ">START>>>>>PL>>>>>\n";
        List<InvoiceLineObject> invLines = curInvoice.getinvLines();
        int totalLn = invLines.size();
        for (int ln = totalLn; ln > 0; ln--) {
            InvoiceLineObject invLine = invLines.get(ln - 1);
            mBody += String.format(">LINE: %s\n", totalLn - ln + 1);  // Reverse line num
            mBody += String.format(">BATCH ID: %s\n", invLine.getBatchId());
            mBody += String.format(">ITEM ID: %s\n", invLine.getItemId());
            mBody += String.format(">DESCRIPTION: %s\n", invLine.getDescription());
            mBody += String.format(">CODE PRICE: %s\n", invLine.getCodePrice());
            mBody += String.format(">QTY: %s\n", invLine.getQty());
            mBody += String.format(">PRICE: %s\n", invLine.getPrice());
            mBody += String.format(">LINE AMOUNT: %s\n", invLine.getLineAmount());
        }
        mBody += ">END>>>\n";

        iEmail.putExtra(Intent.EXTRA_TEXT, mBody);
        posActivity.startActivity(iEmail);
        Toast.makeText(posContext, "Email will be sent", Toast.LENGTH_LONG).show();
    }

    // Connect and print to thermal printer
    public void printInvoiceThermal() {
        // The invoice is saved and the hint changed to the new-invoice prompt first, so both
        // happen even when the printer cannot be reached.
        TelteRiaHelper.saveInvoice(curInvoice);

        edInputStr.requestFocus();
        edInputStr.setHint(R.string.word_new_invoice);    // Easy to identify

        int invoiceCopies = Integer.valueOf(sPref.getString("pref_invoice_print_copies", "1"));
        // The copy count is kept between 1 and 4; a preference of "6" or "0" prints 1 copy.
        // printedCopy grows by that count before connecting, so the increase is recorded even if
        // no socket opens.
        if (invoiceCopies < 1 || invoiceCopies > 4) invoiceCopies = 1; // safe check
        curInvoice.printedCopy += invoiceCopies;   // Increase printed copies

        if (initPrinter()) {
            BluetoothSocket socket = BluetoothUtil.connectDevice(bluetoothDevice);
            if (socket != null) {
                // A second save after the connection succeeds records the new printedCopy value
                // before PrintUtil sends the copies over the socket.
                TelteRiaHelper.saveInvoice(curInvoice);
                PrintUtil.printInvoice(socket, invoiceCopies);
            }
        }
    }

    /**
     * Posts (with post true) or saves an open invoice before rendering, so the PDF matches the
     * stored state. Posted and void invoices are rendered as they are. An empty file name from
     * createPdf means no PDF and shows an error instead of printing.
     */
    private void PrintInvoiceA4(boolean post) {
        if (curInvoice == null) {
            Toast.makeText(posContext, "No invoice selected", Toast.LENGTH_LONG).show();
        } else {
            if (curInvoice.status.equalsIgnoreCase("open")) {
                if (post) {
                    postInvoice(curInvoice);
                    loadInvoice(curInvoice);
                } else {
                    TelteRiaHelper.saveInvoice(curInvoice);
                }
            }
            String pdfFilename = PrintHelper.createPdf(curInvoice);
            if (pdfFilename.length() > 0) {
                sendToPrinter(pdfFilename);
            } else {
                Toast.makeText(posContext, "ERROR creating PDF file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true once bluetoothDevice is set. If the adapter is off, the enable request is
     * started but not waited for, and the method goes on to read the paired devices. The first
     * paired device whose name matches listPref_bt_devices, ignoring case, is chosen. Any
     * exception, such as no adapter, ends in the "offline" toast and false.
     */
    private boolean initPrinter() {
        // Check bluetooth added devices
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String printerName = sPref.getString("listPref_bt_devices", null);
                    if (device.getName().equalsIgnoreCase(printerName)) {
                        bluetoothDevice = device;
                        break;
                    }
                }
                if (bluetoothDevice != null) return true;
                else {
                    Toast.makeText(this, "Printer must be setup & connected", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                Toast.makeText(this, "No Devices found.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Printer is offline or bluetooth is out of range", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Hands an existing PDF to the system print service as an A4 job named after the app and
     * invoice id. onLayout only reports a document and never counts pages. onWrite copies the
     * whole file in 1024-byte chunks whatever pages are requested and reports all pages as
     * written. Read or write errors go to onWriteFailed, and both streams are closed in the
     * finally block.
     */
    public void sendToPrinter(String fileToPrint) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Set job name, which will be displayed in the print queue
        String jobName = getString(R.string.app_name) + curInvoice.getInvoiceId();

        PrintDocumentAdapter pda = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {
                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // Return print information to print framework
                PrintDocumentInfo pdi = new PrintDocumentInfo
                        .Builder(fileToPrint)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                // Content layout reflow is complete
                callback.onLayoutFinished(pdi, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;

                try {

                    input = new FileInputStream(fileToPrint);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (FileNotFoundException ee) {
                    callback.onWriteFailed(ee.toString());
                } catch (Exception e) {
                    callback.onWriteFailed(e.toString());
                } finally {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Create a print job with name and adapter instance
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        printManager.print(jobName, pda, printAttributes);
    }


    private void popupReporting() {
    }

    /**
     * Maps a currency code to its rate from the matching string preference, for example "USD" to
     * pref_usd. A missing preference gives 0, and so does any code not listed. Callers treat a
     * rate that is not positive, or below 0.001 in CreateInvoice, as "no exchange rate".
     */
    static float getExchRate(String _currency) {
        float rVal;
        switch (_currency) {
            case "USD":
                rVal = Float.valueOf(sPref.getString("pref_usd", "0"));
                break;
            case "CHF":
                rVal = Float.valueOf(sPref.getString("pref_chf", "0"));
                break;
            case "HKD":
                rVal = Float.valueOf(sPref.getString("pref_hkd", "0"));
                break;
            case "RMB":
                rVal = Float.valueOf(sPref.getString("pref_rmb", "0"));
                break;
            case "AUD":
                rVal = Float.valueOf(sPref.getString("pref_aud", "0"));
                break;
            case "JPY":
                rVal = Float.valueOf(sPref.getString("pref_jpy", "0"));
                break;
            case "GBP":
                rVal = Float.valueOf(sPref.getString("pref_gbp", "0"));
                break;
            case "MYR":
                rVal = Float.valueOf(sPref.getString("pref_myr", "0"));
                break;
            case "EUR":
                rVal = Float.valueOf(sPref.getString("pref_eur", "0"));
                break;
            case "SGD":
                rVal = Float.valueOf(sPref.getString("pref_sgd", "0"));
                break;
            case "TWD":
                rVal = Float.valueOf(sPref.getString("pref_twd", "0"));
                break;
            case "SEK":
                rVal = Float.valueOf(sPref.getString("pref_sek", "0"));
                break;
            default:
                rVal = 0.0f;
        }
        return rVal;
    }

    // Increase last invoice number & save to shared setting
    public static void checkIncrCounter() {
        // Stores invNbr + 1 as the next invoice number and clears incPosIdCnt, so repeated calls
        // for the same invoice advance it only once. For example, saving invoice 105 twice writes
        // "106" once. The shop counter is then updated through TelteRiaHelper.setShopInvNbr.
        if (incPosIdCnt) {
            sPref
                .edit()
                .putString("pref_invoice_id", String.valueOf(curInvoice.invNbr + 1))
                .apply();
            incPosIdCnt = false;
            TelteRiaHelper.setShopInvNbr();
        }
    }

    // Set up spinner for loading saved invoices
    public static void setupLoadInvoiceSpinner() {
        Spinner spinInvList = posActivity.findViewById(R.id.spinnerInvoiceList);
        invoiceListAdapter = new ArrayAdapter<>(posContext, android.R.layout.simple_list_item_activated_1, invoicesList);

        spinInvList.setAdapter(invoiceListAdapter);
        spinInvList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is never loaded, including the selection reported when the adapter is
                // set. A loaded invoice clears incPosIdCnt so saving it does not move the number
                // counter.
                if (i > 0) {
                    TelteRiaHelper.loadInvoiceObject(invoiceListAdapter.getItem(i));
                    incPosIdCnt = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Static so the line adapter can show a batch photo over the POS screen. The bitmap comes from
     * DownloadHelper; when it returns null, only a "no photo" toast appears. The popup closes
     * through its Close button.
     */
    public static void popupImage(String batchId) {
        Bitmap bm = DownloadHelper.getBatchBitmap(batchId, 0);
        if (bm == null) {
            Toast.makeText(posContext, posContext.getString(R.string.no_item_photo), Toast.LENGTH_LONG).show();
        } else {
            ConstraintLayout mainLayout = posActivity.findViewById(R.id.pos_main_layout);
            LayoutInflater inflater = (LayoutInflater) posActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_photo_layout, null);
            int width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            int height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            boolean focusable = true;
            final PopupWindow pwPhoto = new PopupWindow(popupView, width, height, focusable);
            pwPhoto.showAtLocation(mainLayout, Gravity.CENTER, 0, -500);

            ImageView imageView = popupView.findViewById(R.id.imageViewPopupItem);
            imageView.setImageBitmap(bm);

            Button buttonClose = popupView.findViewById(R.id.buttonPopupClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pwPhoto.dismiss();
                }
            });
        }
    }
}
