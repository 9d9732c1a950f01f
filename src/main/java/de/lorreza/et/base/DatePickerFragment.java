package de.lorreza.et.base;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date picker that writes into an EditText as dd.MM.yyyy, the format Util.getDateForDB reads. The
 * EditText's tag holds the Calendar being edited, shared with TimePickerFragment.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	private EditText mEt;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the current date as the default values for the picker
		Calendar c = Calendar.getInstance();

		// Starts from the tag's Calendar when one is set, otherwise from today.
		if (mEt != null && mEt.getTag() != null && Calendar.class.isInstance(mEt.getTag()))
			c = (Calendar) mEt.getTag();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		if (mEt != null)
		{
			// Keeps the time of a Calendar already in the tag, so a time picked afterwards by
			// TimePickerFragment lands on this date.
			Calendar c = Calendar.getInstance();
			if (mEt.getTag() != null && Calendar.class.isInstance(mEt.getTag()))
				c = (Calendar) mEt.getTag();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			mEt.setTag(c);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			mEt.setText(sdf.format(c.getTime()));
		}
	}

	/**
	 * Call before the dialog is shown. Without it the picker opens at today and the chosen date
	 * is dropped.
	 */
	public void setView(EditText et)
	{
		mEt = et;
	}
}
