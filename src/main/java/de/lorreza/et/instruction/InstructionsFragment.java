/*
 * Lists instructions and, on a long press, opens the chosen document as a PDF, first downloading
 * and saving it when no local file exists. The long-click handler stores the chosen instruction's
 * id, flags and filename in fields, and onActivityResult later reads them, so result handling
 * always refers to the last long-pressed item. When the viewer returns, the read time is stored
 * locally and posted to the server, a signature capture may start, and for faxes a message is
 * shown whose button creates a task. createAuftragFromFax posts the fax document to the server
 * and, when the reply names a similar task, asks whether to file the document there or create a
 * new task anyway.
 */
package de.lorreza.et.instruction;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyGestureDetector;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.SignatureActivity;
import de.lorreza.lib.R;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class InstructionsFragment extends Fragment {


    // ----  Vars for Swipe Gesture Detection
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    static String TAG = "INSTRUCTIONS_FRAGMENT";


    private ListView mLvInstruction;

    /**
     * These fields are written by the long-click handler and read in onActivityResult; the
     * viewer's result therefore applies to whichever item was long-pressed last.
     */
    private boolean mNeedsSign = false;
    private boolean mNeedsRead = true;
    private boolean mIsFax = false;
    private int mInsId = 0;
    private InstructionsAdapter mAdapter;
    /**
     * Relative name under Parameter.DIR_INSTRUCTION, also passed on as the fax name when a task is
     * created.
     */
    private String mFilename;
    private String mFilenameOpened;
    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "InstructionsFragment: onCreateView.............................................................");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.instructions_list, container, false);


        // get listview, connect with adapter, set gesture detector
        final ListView lv = (ListView) view.findViewById(R.id.lvInstructionList);
        mLvInstruction = lv;
        // The adapter receives the list view as well as the context.
        mAdapter = new InstructionsAdapter(getActivity(), lv);
        lv.setAdapter(mAdapter);

        // Gestures
        gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector(mLvInstruction, mAdapter));
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the list's own handling of that event does
                // not run.
                return gestureDetector.onTouchEvent(event);
            }
        };
        lv.setOnTouchListener(gestureListener);

        // Listener on long click
        lv.setOnItemLongClickListener(ListenerLongClick);

        return view;
    }


    private AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
            try {
                // get Instruction
                Util.beep();

                // Each row is a map from column name to string value; the cast is unchecked.
                TreeMap<String, String> instruction = (TreeMap<String, String>) mAdapter.getItem(pos);

                // A missing or non-numeric INS_ID makes parseInt throw, which the outer catch
                // logs, so nothing opens.
                mInsId = Integer.parseInt(instruction.get("INS_ID"));
                // The instruction still needs reading when Util.isNullOrEmpty reports no read
                // time.
                mNeedsRead = Util.isNullOrEmpty(instruction.get("INS_TIME_READ"));
                // Signing is needed only when INS_NEEDS_SIGN is "J" and no signed time exists; "J"
                // with an empty signed time gives true, "N" always gives false.
                mNeedsSign = "J".equals(instruction.get("INS_NEEDS_SIGN")) && Util.isNullOrEmpty(instruction.get("INS_TIME_SIGNED"));
                // Ids above one million are handled as faxes: 1000001 is a fax, 1000000 is not.
                mIsFax = mInsId > 1000000;
                mFilename = instruction.get("INS_FILENAME");


                // show document
                final String path = Parameter.DIR_INSTRUCTION + mFilename;
                final File f = new File(path);

                // A local copy opens at once; otherwise the user is told it is not there yet and
                // it is fetched.
                if (f.exists()) {
                    showInstruction(f);
                } else {
                    Util.showMessage(getString(R.string.MsgInsFileNotAvailableYet));

                    // The download key is a type prefix, "anweisung|" or for faxes "eingang|",
                    // joined to the filename and URL-encoded before it is appended to the path.
                    String p = "anweisung|" + mFilename;
                    if (mIsFax) p = "eingang|" + mFilename;
                    p = URLEncoder.encode(p);
                    HttpTask.getRow("dokument/download/" + p, null, getActivity(), new IfHttpCallback() {
                        @Override
                        public void httpProcessed(TreeMap<String, String> data, Exception except) {
                            // On success the DOC_DOCUMENT value is written to the same path that
                            // was checked, then opened; a write or open failure is only logged.
                            if (except == null) {
                                try {
                                    Document.writeFile(path, data.get("DOC_DOCUMENT"));
                                    showInstruction(f);
                                } catch (Exception e) {
                                    Util.LogE(TAG, e);
                                }
                            } else
                                Util.showMessage(getString(R.string.MsgNote) + ": " + except);
                        }
                    });
                }

            } catch (Exception e) {
                Util.LogE(TAG, e);
            }
            // Returning true consumes the long click, even when an exception was logged.
            return true;
        }
    };

    private void showInstruction(File f) {
        // The absolute path of the opened file is kept in mFilenameOpened.
        mFilenameOpened = f.getAbsolutePath();
        // The request code routes the viewer's return back to this fragment's onActivityResult.
        Document.openPdf(f, InstructionsFragment.this, Parameter.RES_INSTRUCTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not checked here, so any return from the viewer counts as having read
        // the document.
        if (requestCode == Parameter.RES_INSTRUCTION) {

            // mark read
            if (mNeedsRead) {

                // local
                MySQLiteHelper.getInstance().setInstructionTime(mInsId, "INS_TIME_READ");
                mAdapter.readItems();

                // on server
                Date d = new Date();
                // The server gets the instruction id and the local time formatted as
                // year-month-day hours:minutes:seconds.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("IND_INS_ID", String.valueOf(mInsId));
                ht.put("IND_TIME_READ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                HttpTask.doPost(ht, "mobil/instructiondelivery", getActivity(), true, null);

            }

            // trigger signing
            if (mNeedsSign) {
                // The signature file name joins the instruction and user ids: id 42 and user 7
                // give "anweisung_42_signature_7".
                Intent intent = new Intent(getActivity(), SignatureActivity.class);
                intent.putExtra("FILENAME", "anweisung_" + mInsId + "_signature_" + HttpTask.mUsrId);
                startActivityForResult(intent, Parameter.RES_SIGNATURE);
            }

            // New Task (just Faxes)
            if (mIsFax) {
                // Shown only for faxes; the listener runs the task creation with the stored
                // filename and assignment to the current user.
                Util.showMessage(getString(R.string.MsgInsCreateNewTask), "Fax2Auftrag", getActivity(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            createAuftragFromFax(mFilename, true, getActivity());
                        } catch (Exception e) {
                            Util.LogE(TAG, e);
                        }

                    }
                });
            }

        } else if (requestCode == Parameter.RES_SIGNATURE) {
            // Only a positive result code marks the instruction signed; zero or negative codes
            // leave it unsigned locally and on the server.
            if (resultCode > 0) {

                // local
                MySQLiteHelper.getInstance().setInstructionTime(mInsId, "INS_TIME_SIGNED");
                mAdapter.readItems();

                // on server
                Date d = new Date();
                // Same post as for reading, but with IND_TIME_SIGNED instead of IND_TIME_READ.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("IND_INS_ID", String.valueOf(mInsId));
                ht.put("IND_TIME_SIGNED", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                HttpTask.doPost(ht, "mobil/instructiondelivery", getActivity(), true, null);

            }
        }
    }


    /**
     * Task anlegen
     */
    public static void createAuftragFromFax(String filename, final boolean assignToMe, final Context ctx) {
        // The document is addressed under "eingang/", target and doublet ids start at "0", and the
        // duplicate check is requested with "J".
        Hashtable<String, String> htRow = new Hashtable<String, String>();
        htRow.put("DOC_FILENAME", "eingang/" + filename);
        htRow.put("DOC_TARGET_AUF_ID", "0");
        htRow.put("DOC_DOUBLET_AUF_ID", "0");
        htRow.put("DOC_DOUBLET_INFO", "");
        htRow.put("DO_DOUBLET_CHECK","J");

        // With assignToMe the driver key is sent empty; without it the key is left out entirely.
        if (assignToMe) {
            htRow.put("AUF_FHR_ID", "");
        }
        // A final reference lets the dialog callbacks change and resend this same table, so each
        // resend carries all earlier keys.
        final Hashtable<String, String> htRowF = htRow;

        HttpTask.doPost(htRow, "dokument/movecreate", ctx, false, new IfHttpCallback() {
            @Override
            public void httpProcessed(TreeMap<String, String> data, Exception e) {
                // A failed first post only shows the exception message; no task is created.
                if ( e != null) {
                    String s  = "Achtung: "+e.getMessage();
                    Util.showMessage(s, "Hinweis", ctx, null);

                } else {
                    // A non-zero DOC_DOUBLET_AUF_ID in the reply means a similar task exists; with
                    // zero nothing further happens in this method.
                    final int aufIdDouble = Util.getInt( data.get("DOC_DOUBLET_AUF_ID"));
                    if ( aufIdDouble != 0) {  // DoubletDetection
                        Util.showMessage("Auftrag " + aufIdDouble + " mit ähnlichen Daten wurde gefunden!\n" + Util.getString(data.get("DOC_DOUBLET_INFO")) + "\nDokument zu Auftrag ablegen?",
                                "Auftrag anlegen", ctx,
                                new DialogInterface.OnClickListener() { // Ja Button ->
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Yes files the document under the found task: 512
                                            // sets DOC_TARGET_AUF_ID to "512" and posts to
                                            // dokument/move instead of movecreate.
                                            htRowF.put("DOC_TARGET_AUF_ID", String.valueOf(aufIdDouble)); // AufID zu Bestehendem (Doublet)
                                            HttpTask.doPost(htRowF, "dokument/move", ctx, false, new IfHttpCallback() {
                                                @Override
                                                public void httpProcessed(TreeMap<String, String> data, Exception e) {
                                                    if ( e == null) {
                                                            Util.showMessage("Dokument wurde zu bestehendem Auftrag abgelegt", "Dokument verschoben", ctx, null);
                                                    } else {
                                                        Util.showMessage("Achtung: "+e.getMessage(), "Hinweis", ctx, null);
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Util.LogE(TAG, e);
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() { // Nein Button ->
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // No resends the unchanged target to
                                            // dokument/movecreate with the duplicate check
                                            // switched to "N".
                                            htRowF.put("DO_DOUBLET_CHECK","N"); // wiederholt ohne Rückfrage ausgeführt
                                            HttpTask.doPost(htRowF, "dokument/movecreate", ctx, false, new IfHttpCallback() {
                                                @Override
                                                public void httpProcessed(TreeMap<String, String> data, Exception e) {
                                                    if ( e == null) {
                                                            Util.showMessage(ctx.getString(R.string.MsgInsTaskCreated), "", ctx, null);
                                                    } else {
                                                        Util.showMessage("Achtung: "+e.getMessage(), "Hinweis", ctx, null);
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Util.LogE(TAG, e);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

}
