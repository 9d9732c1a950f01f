package de.lorreza.et.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time picker that writes into an EditText. The EditText's tag holds the Calendar being edited.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	private EditText mEt;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the current time as the default values for the picker  
		Calendar c = Calendar.getInstance();

		// Starts from the tag's Calendar when one is set, otherwise from the current time.
		if (mEt != null && mEt.getTag() != null && Calendar.class.isInstance(mEt.getTag()))
			c = (Calendar) mEt.getTag();

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it  
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		if (mEt != null)
		{
			// Updates the tag's Calendar in place and keeps its date, so picking 14:05 shows
			// yyyy-MM-dd 14:05. Without a Calendar in the tag the date is today's.
			Calendar c = Calendar.getInstance();
			if (mEt.getTag() != null && Calendar.class.isInstance(mEt.getTag()))
				c = (Calendar) mEt.getTag();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			mEt.setText(sdf.format(c.getTime()));
		}
	}

	/**
	 * Call before the dialog is shown. Without it the picker opens at the current time and the
	 * chosen time is dropped.
	 */
	public void setView(EditText et)
	{
		mEt = et;
	}
}
