/*
 * A dialog for picking activity codes within one group, with its own search. It builds a second
 * ActionCodeListAdapter in show-all mode and links it to the order list adapter it was given, so
 * long presses add codes to that order list. The group code and group name are also stored in the
 * fragment arguments. When the framework recreates the dialog through the empty constructor,
 * onCreateDialog reads them back and takes the order list adapter from the host
 * ActionCodeActivity. The Back button walks up from the subgroup level to the group level, and it
 * only closes the dialog when there is no level left to go back to.
 */
package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

public class ActionCodeDlg extends DialogFragment
{
    private static String TAG = "ActionCodeDlg";
    private Context mContext;
    private ActionCodeDlg mInstance;
    private int mAufId = 0;
    private ActionCodeListAdapter mAdapter;
    private ActionCodeListAdapter mAuftragAdapter;
    private EditText mSearch;
    private String  mGruppenCode;
    private String  mGruppe;

    /** Used when the framework recreates the dialog; the group comes from the arguments. */
    public ActionCodeDlg()
    {
    }

    public ActionCodeDlg(ActionCodeListAdapter auftragadapter, String gruppenCode, String gruppe)
    {
        mAuftragAdapter = auftragadapter;
        mGruppenCode = gruppenCode;
        mGruppe = gruppe;
        Bundle args = new Bundle();
        args.putString("GRUPPENCODE", gruppenCode);
        args.putString("GRUPPE", gruppe);
        // The arguments are a copy that survives recreation; the plain fields would be lost.
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateDialog .....................................");
        // Recreated: the group from the arguments, the order list of the recreated screen.
        if (mAuftragAdapter == null)
        {
            mGruppenCode = getArguments().getString("GRUPPENCODE");
            mGruppe = getArguments().getString("GRUPPE");
            // This cast means the dialog can only be recreated inside ActionCodeActivity.
            mAuftragAdapter = ((ActionCodeActivity)getActivity()).mAdapter;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mContext = inflater.getContext();
        mInstance = this;
        // The view is inflated without a parent because AlertDialog.Builder attaches it itself
        // through setView.
        View v = inflater.inflate(R.layout.actioncode_selection, null);
        ListView lvActions = (ListView)v.findViewById(R.id.lvActions);
        mSearch = (EditText)v.findViewById(R.id.EdSearch);
        TextView tvActionGroup = (TextView)v.findViewById(R.id.TvActionGroup);
        Button btnSearch = (Button)v.findViewById(R.id.BtnSearch);
        btnSearch.setText("");
        btnSearch.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    Log.i(TAG, "Button: BtnSearch: ...........................");
                    Util.beep();
                    // A search replaces the list contents with the matches. It keeps the current
                    // level, so Back afterwards still behaves as it would at that level.
                    mAdapter.search(mSearch.getText().toString());
                } catch(Exception e) {
                    Util.LogE(TAG, e);
                }
            }
        });

        // Show-all mode plus a reference to this dialog lets the adapter add codes and close the
        // dialog after the last sub-table step.
        mAdapter = new ActionCodeListAdapter(mContext, true, this);
        mAdapter.setAufAdapter(mAuftragAdapter);
        mAdapter.setGruppenCode(mGruppenCode, mGruppe, tvActionGroup, lvActions);
        lvActions.setAdapter(mAdapter);
        builder.setView(v);
        // The empty listener is enough, because AlertDialog dismisses itself after any button that
        // keeps its default handler.
        builder.setPositiveButton("Fertig", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        // The listener here only makes the button appear; its real handler is installed in onShow.
        builder.setNeutralButton("Zur\u00fcck", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        AlertDialog dlg = builder.create();
        // getButton only returns a button once the dialog is shown. A View listener set there
        // replaces the default one that closes the dialog, so Back can stay open.
        dlg.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button btnBack = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                btnBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // back() returns false at the group level, and only then does the dialog
                        // close.
                        if (!mAdapter.back())
                            mInstance.dismiss();
                    }
                });
            }
        });
        return dlg;
    }
}
