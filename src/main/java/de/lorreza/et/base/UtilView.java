/*
 * Builds a labelled Android input widget from a column's metadata (type, label, value, lookup
 * table, pipe-separated choices, format) and reads any such widget back as a string. buildView
 * puts a bold label and one type-specific widget into a vertical layout. It registers that widget
 * in the caller's map under the column name, so getResponseFromView can later turn it back into a
 * value. Each read-back branch mirrors how its widget was built: lookup entries store their value
 * in the tag, checkboxes give "J"/"N", and grouped rows are joined with commas. One shared click
 * listener lets the MULTIBUTTON buttons cycle through letters.
 */
package de.lorreza.et.base;

import static de.lorreza.et.base.Util.LogE;
import static de.lorreza.et.base.Util.getInt;
import static de.lorreza.et.base.Util.isNullOrEmpty;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class UtilView {
	
	private static String TAG = "UtilView";
	
	/**
	 * Shared by every MULTIBUTTON button: the tag holds comma-separated letters, and each click
	 * moves the text to the next one, with a blank step before the first. Example: tag "A,B" gives
	 * the cycle "" → "A" → "B" → "". Text not in the list gives index -1, so it resets to "".
	 */
	private static View.OnClickListener BtnClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final String[] temp = ((Button)v).getTag().toString().split(",");
			final ArrayList<String> letters = new ArrayList<String>();
			// The leading empty entry makes blank part of the cycle and is what a click on an
			// unknown text falls back to.
			letters.add("");
			for(int i=0; i<temp.length; i++) {
				letters.add(temp[i]);
			}
			String str = ((Button)v).getText().toString();
			int index = letters.indexOf(str);
			// Past the last letter the text wraps back to the blank first entry.
			if(letters.size() > (index+1)) {
				((Button)v).setText(letters.get(index+1));
			} else {
				((Button)v).setText(letters.get(0));
			}			
        }
	};
	
	/**
	 * Erzeugt eine Eingabeansicht aus den uebergebenen Parametern.
	 */
	public static View buildView(String colName,String colLbl,String colType,String colTypeValues, String colFormat, String val,String vhTable, String enumValues, final Activity context, LinkedHashMap<String, View> tm) {
		// Outer container returned to the caller: the label first, then the type-specific widget.
		LinearLayout ll = new LinearLayout(context);     
	    ll.setOrientation(LinearLayout.VERTICAL); 
	    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    ll.setLayoutParams(lparams);	    
	    ll.setMinimumHeight(80);
	    
	    // Stays null for an unknown colType, so only the label is shown and nothing is put into
	    // tm.
	    View v=null;
	    TextView tv = new TextView(context);
	    tv.setText(colLbl);
	    tv.setTextColor(MainActivity.COLOR_TXT);
	    tv.setTextSize(18);
	    tv.setTypeface(null, Typeface.BOLD);
	    
	    ll.addView(tv);
	    
	    if("TEXT".equals(colType)) {
	    	
	    	EditText et = new EditText(context);
	    	et.setText(val);
	    	
	    	v = et;
	    	
	    } else if("NUMBER".equals(colType)) {
	    	
	    	EditText et = new EditText(context);
	    	et.setText(val);
	    	// Numeric keyboard that also allows a decimal separator.
	    	et.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
	    	
	    	v = et;	    	
	    	
	    } else if("LABEL".equals(colType)) {
	    	
	    	EditText et = new EditText(context);
	    	et.setText(val);
	    	// Read-only display, but getResponseFromView still reads it like any EditText.
	    	et.setEnabled(false);
	    	
	    	v = et;
	    	
	    } else if("MULTI".equals(colType)) {
	    	
	    	EditText et = new EditText(context);	    	
	    	et.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    	et.setText(val);
	    	
	    	v = et;
	    	
	    } else if("J/N".equals(colType)) {
	    	
	    	MyViewJN cb = new MyViewJN(context);
	    	cb.setVal(val);
	    	
	    	v = cb;
	    	
	    } else if("CHECKBOX".equals(colType)) {
	    	
	    	CheckBox chk = new CheckBox(context);
	    	chk.setTextColor(MainActivity.COLOR_TXT);
	    	chk.setText(colLbl);
	    	// Checked only when val is exactly "J"; getResponseFromView turns it back into "J" or
	    	// "N".
	    	chk.setChecked("J".equals(val));
	    	
	    	v = chk;
	    	
	    } else if("DATE".equals(colType) || "DATETIME".equals(colType)) {
	    	
	    	final EditText btn = new EditText(context);
	    	btn.setText(val);
	    	// Not focusable, so a tap runs the click listener and opens the pickers instead of the
	    	// keyboard.
	    	btn.setFocusable(false); // Wichtig um Focus zu entfernen
	    	btn.setClickable(true);
	    	
	    	final boolean isDateTime = "DATETIME".equals(colType);
	    	final Activity ctx = context;
	    	btn.setOnClickListener(new View.OnClickListener() {
	    	    public void onClick(View v) {
	    	    	try {
	    	    		Log.i("ACTION", "Button: DatePicker: ...........................");
	    	    		Util.beep();
	    	    		
	    	    		// For DATETIME a time picker is shown in addition to the date picker; both
	    	    		// are handed the same field to write into.
	    	    		if(isDateTime) {
	    	    			// Time
			    	    	TimePickerFragment timepicker = new TimePickerFragment();
			    	    	timepicker.setView(btn);
			    	    	timepicker.show(ctx.getFragmentManager(), "timePicker");
	    	    		}
	    	    		
	    	    		DatePickerFragment datepicker = new DatePickerFragment();
		    	    	datepicker.setView(btn);
		    	    	datepicker.show(ctx.getFragmentManager(), "datePicker");
		    	    	
	    	    	} catch(Exception e) {
	    	    		LogE(TAG, e);
	    	    	}
	    	   }
	    	});	    	
	    	
	    	v = btn;
	    	
	    } else if("AUTOCOMPLETE".equals(colType)) {
	    	
	    	// An empty array when there is no lookup table, so the adapter offers no suggestions.
	    	MyData[] data = new MyData[0];
	    	if(!isNullOrEmpty(vhTable)) {
	    		data = MySQLiteHelper.getInstance().getValueHelp(vhTable);
	    	}
	    	AutoCompleteTextView et = new AutoCompleteTextView(context);
	    	final ArrayAdapter<MyData> adapt = new ArrayAdapter<MyData>(context, android.R.layout.simple_spinner_item, data);
	    	adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	
	    	et.setAdapter(adapt);
	    	// A long press clears the text and opens the full suggestion list, so the user is not
	    	// limited to entries that match the typed text.
	    	et.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					try {
						Util.beep();
						
						AutoCompleteTextView atv = (AutoCompleteTextView)v;
						atv.setText("");
						atv.showDropDown();						
					} catch(Exception e) {
						LogE(TAG, e);
					}
					
					return true;
				}
			});
	    	final AutoCompleteTextView atv = et;
	    	et.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {				
					try {
						MyData md = (MyData)parent.getItemAtPosition(pos);				
						// Keeps the chosen entry's value in the tag; getResponseFromView returns
						// this tag instead of the shown text.
						atv.setTag(md.getValue());					
					} catch(Exception e) {
						LogE(TAG, e);
					}
				}
			});	    	 	
	    	
	    	if(!isNullOrEmpty(val)) {
	    		// Value setzen
	    		for(int i=0; i<data.length; i++) {
	    			MyData md = data[i];
	    			
	    			// val is parsed as a number and compared with each entry's value. On a match,
	    			// the entry's text is shown and val goes into the tag. With no match the field
	    			// stays empty and the tag stays unset.
	    			if(getInt(val) == md.getValue()) {
	    				et.setText(md.getText());
	    				et.setTag(val);
	    				break;
	    			}
	    		}
	    	}
	    	
	    	v = et;
	    	
	    } else if("COMBO".equals(colType)) {
	    	
	    	Spinner sp = new Spinner(context);
	    	
	    	if(isNullOrEmpty(vhTable)) {
	    		// Aus enumValues laden
	    		String[] data = enumValues.split("\\|");
	    		setSpinnerAdapter(sp, data, context);
	    		
	    		if(!isNullOrEmpty(val)) {
	    			// Value setzen
	    			for(int i=0; i<data.length; i++) {
	    				if(val.equals(data[i])) {
	    					sp.setSelection(i);
	    					break;
	    				}
	    			}	    			
	    		}
	    		
	    		v = sp;
	    	} else {
	    		// Aus Table laden
	    		MyData[] data = new MyData[0];
		    	if(!isNullOrEmpty(vhTable)) {
		    		data = MySQLiteHelper.getInstance().getValueHelp(vhTable);
		    	}
		    	setSpinnerAdapter(sp, data, context);
	    		
	    		if(!isNullOrEmpty(val)) {
		    		// Value setzen
	    			int pos = Util.getArrayPosition(val, data);
	    			if(pos>=0) {
	    				sp.setSelection(pos);
	    			}	    					    			
	    		}
	    		
	    		v = sp;
	    	}	    		    	
	    } else if("MULTICHECK".equals(colType)) {	    
	    	MyData[] data = new MyData[0];
	    	String[] arr = new String[0];
	    	ArrayList<String> arrVal = new ArrayList<String>();
	    	
	    	// Stored values are upper-cased so matching ignores case: val "a,b" checks boxes
	    	// labelled "A" or "b".
	    	if(val!=null) {
		    	String[] arrValStr = val.split(",");
		    	for(int i=0; i<arrValStr.length; i++) {
		    		arrVal.add(arrValStr[i].toUpperCase());
		    	}
	    	}	    	
	    	final boolean hasTable;
	    	// Choices come from enumValues when no table is named, otherwise from the table;
	    	// hasTable records which array the loop below reads.
	    	if(isNullOrEmpty(vhTable)) {
	    		// Aus enumValues laden
	    		arr = enumValues.split("\\|");
	    		hasTable = false;
	    	} else if(!isNullOrEmpty(vhTable)) {	
	    		// Aus Table laden
	    		data = MySQLiteHelper.getInstance().getValueHelp(vhTable);		    		
	    		hasTable = true;	    		
	    	} else {
	    		hasTable = false;
	    	}
	    	 
	    	// Linear-Layout mit allen CheckBoxen
	    	LinearLayout llMulti = new LinearLayout(context);     
	    	llMulti.setOrientation(LinearLayout.VERTICAL); 
	 	    LinearLayout.LayoutParams lpMulti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	 	    llMulti.setLayoutParams(lpMulti);
	 	    
	 	    // CheckBoxen
	 	    final int num = hasTable ? data.length : arr.length;
	 	     for(int i=0; i<num; i++) {
	 	    	CheckBox chk = new CheckBox(context);
	 	    	chk.setTextColor(MainActivity.COLOR_TXT);
	 	    	chk.setText(hasTable ? data[i].getText() : arr[i]);
	 	    	// The box text is upper-cased too, so it matches the upper-cased stored values.
	 	    	chk.setChecked(arrVal.contains(chk.getText().toString().toUpperCase()));
	 	    		 	    	
	 	    	llMulti.addView(chk);	 	    	
	 	    }
	 	    
	 	   // getResponseFromView reads this inner layout back as the comma-joined texts of the
	 	   // checked boxes.
	 	   v = llMulti;
	 	   
	    } else if("MULTIBUTTON".equals(colType)) {
	    	MyData[] data = new MyData[0];
	    	String[] arr = new String[0];
	    	ArrayList<String> arrVal = new ArrayList<String>();
	    	
	    	if(val!=null) {
		    	String[] arrValStr = val.split(",");
		    	for(int i=0; i<arrValStr.length; i++) {
		    		arrVal.add(arrValStr[i].toUpperCase());
		    	}
	    	}
	    	final boolean hasTable;
	    	if(isNullOrEmpty(vhTable)) {
	    		// Aus enumValues laden
	    		arr = enumValues.split("\\|");
	    		hasTable = false;
	    	} else if(!isNullOrEmpty(vhTable)) {	
	    		// Aus Table laden
	    		data = MySQLiteHelper.getInstance().getValueHelp(vhTable);		    		
	    		hasTable = true;	    		
	    	} else {
	    		hasTable = false;
	    	}
	    	
	    	// Linear-Layout mit allen zeilen
	    	LinearLayout llMulti = new LinearLayout(context);     
	    	llMulti.setOrientation(LinearLayout.VERTICAL); 
	 	    final LinearLayout.LayoutParams lpMulti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	 	    llMulti.setLayoutParams(lpMulti);
	 	    
	 	    // One row per choice, taken from the source hasTable selected.
	 	    final int num = hasTable ? data.length : arr.length;
	 	    for(int i=0; i<num; i++) {
	 	    	// Each row holds the button first and the disabled text second;
	 	    	// getResponseFromView reads child 0 as the button.
	 	    	LinearLayout llRow = new LinearLayout(context);     
		    	llRow.setOrientation(LinearLayout.HORIZONTAL); 	
		    	
		    	EditText text = new EditText(context);
		    	text.setTextColor(MainActivity.COLOR_TXT);
		    	text.setText(hasTable ? data[i].getText() : arr[i]);
		    	text.setEnabled(false);
		    	text.setLayoutParams(lpMulti);
		    	
		    	Button btn = new Button(context);	    		    	
		    	btn.setText("");
		    	// colTypeValues holds the comma-separated letters the shared listener cycles
		    	// through; every button starts blank.
		    	btn.setTag(colTypeValues);
		    	btn.setOnClickListener(BtnClickListener);	
		    	btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	
		    	llRow.addView(btn);
		    	llRow.addView(text);
	 	    	
	 	    	llMulti.addView(llRow);
	 	    }
	 	    
	 	   v = llMulti;		    	
	    }
	    
	    // The map is keyed by colName, so a repeated name replaces the earlier widget.
	    if(v!=null) {
	    	ll.addView(v);
	    	tm.put(colName, v);
	    }	    
	    
	    try {
		    // Format
		    if(!isNullOrEmpty(colFormat) && colFormat.startsWith("L:") && v instanceof EditText) {
		    	String[] arr = colFormat.substring(2).split(",");
		    	final int min = Integer.parseInt(arr[0]);
		    	final int max = Integer.parseInt(arr[1]);
		    	
		    	EditText et = (EditText)v;
		    	et.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The check runs when focus leaves the field. Empty text passes. With
						// "L:3,10", "ab" (length 2) shows the error, while "abc" clears it.
						if(!hasFocus) {
							EditText et = (EditText)v;
							et.setError(null);
							
							String txt = et.getText().toString();
							if(txt!=null && txt.length()!=0 && (txt.length()<min || txt.length()>max)) {
								String msg = colLbl + ": " + "Länge muss zwischen " + min + " und " + max + " liegen!";				
								et.setError(msg);
							}
						}						
					}
				});
		    }
	    } catch(Exception e) {
	    	LogE(TAG, e);
	    }
		
		return ll;
	}

	/**
	 * Liest den Inhalt der View muss dazu entsprechend gecastet werden.
	 */
	public static String getResponseFromView(View v) {
		String response = "";
		// An AutoCompleteTextView whose entry was chosen returns the value kept in its tag, not
		// its shown text.
		if(v instanceof AutoCompleteTextView && v.getTag() != null) {
			response = String.valueOf(v.getTag());
		} else if(v instanceof EditText) {
			// EditText
			response = ((EditText) v).getEditableText().toString();
		} else if(v instanceof CheckBox) {
			// Checkbox
			if(((CheckBox) v).isChecked())
				response = "J";
			else
				response = "N";
		} else if(v instanceof MyViewJN) {
			// Custom - J/N
			response = ((MyViewJN) v).getVal();
		} else if(v instanceof Spinner) {
			// Spinner
			Spinner sp = (Spinner) v;
			// Table-backed spinners return the entry's numeric value and enum spinners return the
			// string. With nothing selected the result stays "".
			Object obj = sp.getSelectedItem();
			
			if(obj instanceof MyData) {
				response = String.valueOf(((MyData) obj).getValue());
			} else if(obj instanceof String) {
				response = (String) obj;
			}
		} else if(v instanceof LinearLayout) {
			// Linear-Layout mit mehreren Views
			LinearLayout ll = ((LinearLayout) v);				
			// Checked boxes are joined in order, for example "A,C". For button rows a comma is
			// added only once the result is non-empty. So rows "A","","B" give "A,,B", but a
			// leading blank row is dropped: "","A" gives "A".
			for(int i=0; i<ll.getChildCount(); i++) {
				View ch = ll.getChildAt(i);
				
				if(ch instanceof CheckBox) {
					CheckBox cb = (CheckBox)ch;
					if(cb.isChecked()) {							
						if(response.length()>0) response += ",";
						response += cb.getText();
					}
				} else if(ch instanceof LinearLayout) {
					// Relies on buildView's row order, with the button as the first child.
					Button btn = (Button)((LinearLayout)ch).getChildAt(0);
					String letter = btn.getText().toString();
					if(response.length()>0) response += ",";
					response += letter;
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Table-backed adapter; ArrayAdapter shows each MyData through its toString.
	 */
	public static void setSpinnerAdapter(Spinner sp, MyData[] arr, Activity context) {
		ArrayAdapter<MyData> adapt = new ArrayAdapter<MyData>(context, android.R.layout.simple_spinner_item, arr);
    	adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapt);
	}
	
	/**
	 * Same setup for plain strings, used by the enumValues combos.
	 */
	private static void setSpinnerAdapter(Spinner sp, String[] arr, Activity context) {
		ArrayAdapter<String> adapt = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arr);
    	adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapt);
	}
	
}
