package de.lorreza.et;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

/** What a driver sees on the task screen: the order form's fields, the list's rows, the posted status. */
final class Tasks {
	private Tasks() {}

	/** The input of the order form's field with that label. */
	static View field(Activity form, String label) {
		ViewGroup ll = (ViewGroup) form.findViewById(R.id.LLAuftragAnlegen);
		for (int i = 0; ; i++) {
			ViewGroup f = (ViewGroup) ll.getChildAt(i);
			if (label.equals(((TextView) f.getChildAt(0)).getText().toString())) return f.getChildAt(1);
		}
	}

	/** The texts of every row the list's adapter gives, each row after a '|'. */
	static String rowTexts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) texts(lv.getAdapter().getView(i, null, lv), sb.append('|'));
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The last driver status the server was sent. */
	static JSONObject last(backend.Backend server) {
		List<JSONObject> l = server.rows("fahrerstatus");
		return l.get(l.size() - 1);
	}

	static String local(int aufId, String field) {
		return MySQLiteHelper.getInstance().getAuftragsValue(aufId, field);
	}
}
