/*
 * Screen for recording work time: it loads the task list into a spinner and the user's own time
 * entries into a list, and each long press on a button posts an action to the server. After every
 * post the entries are loaded again. manageButtons then drops the on-call rows from the list, sums
 * the working minutes, and enables only the buttons that fit the newest work and on-call actions.
 * Server calls are asynchronous, so the spinner and the list fill in only when their responses
 * arrive.
 */
package de.lorreza.et.time;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class WorktimeFragment extends Fragment {
    private static String TAG="WORKTIME_FRAGMENT";
    /**
     * Static, so the task array built by the latest response is shared by all instances of this
     * fragment.
     */
    private static MyData[] mArrTask;
    private Button mBtnBereitBegin;
    private Button mBtnBereitEnd;
    private Button mBtnTimeBegin;
    private Button mBtnTimeEnd;
    private Button mBtnBreakBegin;
    private Button mBtnBreakEnd;
    private Button mBtnStartTask;
    private Spinner mSpTask;
    private TextView mTxtSum;
    private TextView mTxtBereit;
    private TimeListAdapter mAdapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            Log.i(TAG,"WorktimeFragment: onCreateView.............................................................");
            View view = inflater.inflate(R.layout.time_main, container, false);
            mBtnBereitBegin = (Button) view.findViewById(R.id.BtnBereitBegin);
            mBtnBereitEnd = (Button) view.findViewById(R.id.BtnBereitEnd);
            mBtnTimeBegin = (Button) view.findViewById(R.id.BtnTimeBegin);
            mBtnTimeEnd = (Button) view.findViewById(R.id.BtnTimeEnd);
            mBtnBreakBegin = (Button) view.findViewById(R.id.BtnBreakBegin);
            mBtnBreakEnd = (Button) view.findViewById(R.id.BtnBreakEnd);
            mBtnStartTask = (Button) view.findViewById(R.id.BtnStartTask);
            mTxtSum = (TextView) view.findViewById(R.id.TxtSum);
            mTxtBereit= (TextView) view.findViewById(R.id.TxtBereit);
            mSpTask = (Spinner) view.findViewById(R.id.SpTimeTask);
            // The spinner is filled later, when the task response arrives, not during this call.
            loadTasks();

            ListView lvTimes = (ListView) view.findViewById(R.id.lvTimes);
            mAdapter=new TimeListAdapter(getActivity());
            lvTimes.setAdapter(mAdapter);
            // Called only after mAdapter exists, because its response handler writes the entries
            // into that adapter.
            loadTimes();

            // Actions fire only on a long press. Returning true consumes the press, and any
            // exception is logged rather than passed to the framework.
            mBtnBereitBegin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        Log.i("ACTION","Button: mBtnBereitBegin: ...........................");
                        sendAction(Parameter.TIME_TASK_BEREITBEGIN,0);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            mBtnBereitEnd.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnBereitEnd: ...........................");
                        sendAction(Parameter.TIME_TASK_BEREITEND, 0);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            mBtnTimeBegin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnTimeBegin: ...........................");
                        // A task id of 0 means nothing is selected in the spinner, so the user is
                        // asked to pick a task and nothing is sent.
                        int ztaId=(int)getTaskId();
                        if (ztaId==0)
                            Util.showMessage("Keine Aufgabe gewählt!","Aufgabe beginnen",getActivity(),null);
                        else
                            sendAction(Parameter.TIME_TASK_WORKBEGIN, ztaId);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            mBtnTimeEnd.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnTimeEnd: ...........................");
                        sendAction(Parameter.TIME_TASK_WORKEND, 0);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            mBtnBreakBegin.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnBreakBegin: ...........................");
                        sendAction(Parameter.TIME_TASK_BREAKBEGIN, 0);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            mBtnBreakEnd.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnBreakEnd: ...........................");
                        sendAction(Parameter.TIME_TASK_BREAKEND, 0);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });
            // Like work begin, starting a task needs a selected task id.
            mBtnStartTask.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION","Button: mBtnStartTask: ...........................");
                        int ztaId=(int)getTaskId();
                        if (ztaId==0)
                            Util.showMessage("Keine Aufgabe gewählt!","Aufgabe beginnen",getActivity(),null);
                        else
                            sendAction(Parameter.TIME_TASK_STARTTASK, ztaId);
                    } catch(Exception e) {
                        Util.LogE(TAG,e);
                    }
                    return true;
                }
            });

        return view;
    }

    /**
     * Reads the selection through getView, so it works only while the view exists. Returns the
     * selected MyData value, or 0 when nothing is selected; callers cast the result to int.
     */
    private long getTaskId() {
        Spinner spTask = (Spinner) getView().findViewById(R.id.SpTimeTask);
        MyData md=(MyData)spTask.getSelectedItem();
        return (md==null)?0:md.getValue();
    }

    /**
     * Beeps, then posts to zeit/action/start/{action}/{ztaId}; action 5 with task 12 gives
     * zeit/action/start/5/12, and actions without a task send 0. The response handler ignores its
     * data and exception and reloads the entries.
     */
    private void sendAction(int action, int ztaId) {
        Util.beep();
        HttpTask.doPost(null, "zeit/action/start/" + action + "/" + ztaId, getActivity(), true, new IfHttpCallback() {
            @Override
            public void httpProcessed(TreeMap<String, String> data, Exception e) {
                loadTimes();
            }
        });
    }

    /**
     * Works on the adapter's own list, so it must run after setData. Rows removed here also
     * disappear from the adapter, which is why notifyDataSetChanged follows the loop.
     */
    private void manageButtons () {
        int lastAction=0;
        int totalMinutes=0;
        int lastBereitId=0;
        ArrayList<TreeMap<String, String>> data = mAdapter.getData();
        // Removing at i while walking downward leaves the indices of the rows still to visit
        // unchanged.
        for (int i=data.size()-1; i>=0; i--) {
            TreeMap<String, String> tm = data.get(i);
            int action=Util.getInt(tm.get("ZER_ZAC_ID"));
            String duration=tm.get("DURATION");
            // From the oldest row to the newest (index 0): lastAction ends as the newest work action.
            if(action<100)
                lastAction=action;
            // Codes of 100 and above are on-call entries. They are removed from the list, never
            // count toward working time, and lastBereitId ends as the newest of them.
            if (action>=100) {
                // Eintrag fuer Rufbereitschaft soll die Liste nicht sehen...
                if (lastBereitId==0 && action==Parameter.TIME_TASK_BEREITBEGIN) {
                    // Dauer der Rufbereitschaft ueber der Summe anzeigen
                    mTxtBereit.setText("Rufbereitschaft: "+duration+" h");
                }
                lastBereitId=action;
                data.remove(i);
            } else if (action==Parameter.TIME_TASK_BREAKBEGIN || action==Parameter.TIME_TASK_WORKEND) {
                // nichts zu tun
            } else if (action<100 && !Util.isNullOrEmpty(duration)) {
                // Break-begin and work-end rows are skipped. Any other work row with a duration in
                // h:mm form adds its minutes, so "1:30" adds 1*60+30 = 90.
                String[] arr=duration.split(":");
                totalMinutes+=Util.getInt(arr[0])*60+Util.getInt(arr[1]);
            }
        }
        mAdapter.notifyDataSetChanged();

        // When there is no work action yet, or the newest one is a work end, the user is off duty
        // and work begin is the only work button enabled.
        boolean istEnde=(lastAction==0 || lastAction==Parameter.TIME_TASK_WORKEND);
        mBtnTimeBegin.setEnabled(istEnde);
        mBtnTimeEnd.setEnabled(!istEnde);
        // Break begin needs an open working day that is not already in a break. Break end is
        // enabled only while the newest work action is a break begin.
        mBtnBreakBegin.setEnabled(!istEnde && lastAction!=Parameter.TIME_TASK_BREAKBEGIN);
        mBtnBreakEnd.setEnabled(lastAction==Parameter.TIME_TASK_BREAKBEGIN);
        mBtnStartTask.setEnabled(!istEnde);
        // On-call begin is allowed when there is no on-call entry or the newest one is an end.
        // On-call end is allowed only while the newest one is a begin.
        mBtnBereitBegin.setEnabled(lastBereitId==0 || lastBereitId==Parameter.TIME_TASK_BEREITEND);
        mBtnBereitEnd.setEnabled(lastBereitId==Parameter.TIME_TASK_BEREITBEGIN);
        // totalMinutes/60 is integer division, so 125 minutes give hours 2 and minutes 5, shown as
        // "2:05 h".
        int hours=(int)Math.floor(totalMinutes/60);
        int minutes=totalMinutes-hours*60;
        mTxtSum.setText("Arbeitszeit:   "+String.format("%d:%02d h",hours,minutes));
    }
    /**
     * Each row becomes a MyData built from ZTA_ID and ZTA_CODE, and the array is rebuilt on every
     * response. The ArrayAdapter shows each item's toString in the spinner.
     */
    private void loadTasks() {
        HttpTask.getRows("zeit/task", null, getActivity(), new IfHttpListCallback() {
            @Override
            public void httpProcessed(ArrayList<TreeMap<String, String>> data, Exception e, Object additionalParam) {
                mArrTask = new MyData[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    TreeMap<String, String> row = data.get(i);
                    MyData md = new MyData(Integer.parseInt(row.get("ZTA_ID")), row.get("ZTA_CODE"));
                    mArrTask[i]=md;
                }
                ArrayAdapter<MyData> dataAdapter = new ArrayAdapter<MyData>(getActivity(),
                        android.R.layout.simple_spinner_item, mArrTask);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpTask.setAdapter(dataAdapter);
            }
        });
    }

    /**
     * The data is set before manageButtons runs, because manageButtons reads and trims the list
     * the adapter now holds.
     */
    private void loadTimes() {
        HttpTask.getRows("zeit/action/own", null, getActivity(), new IfHttpListCallback() {
            @Override
            public void httpProcessed(ArrayList<TreeMap<String, String>> data, Exception e, Object additionalParam) {
                mAdapter.setData(data);
                manageButtons();
            }
        });
    }
}
