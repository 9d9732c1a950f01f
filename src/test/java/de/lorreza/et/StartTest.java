/*
 * Checks the first screen of each launcher without a server. The ET launcher is expected to show
 * the action bar, the pager, a drawer with more than three entries and a setup dialog whose URL
 * field is visible and whose user field is gone. The TCS launcher is expected to resolve myColor1
 * of the TCS theme to MainActivity.COLOR1 and to store the TCS default port and colour.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void etStartShowsTaskScreenDrawerAndSetupDialog() throws Exception {
		MainActivity a = Screen.launch(ETMainActivity.class);
		assertNotNull(a.getActionBar());
		assertNotNull(a.findViewById(R.id.pager));
		ListView drawer = (ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		assertTrue(drawer.getCount() > 3);
		assertEquals(View.VISIBLE, Screen.dialog().findViewById(R.id.EtUrl).getVisibility());
		assertEquals(View.GONE, Screen.dialog().findViewById(R.id.txtUser).getVisibility());
	}

	@Test
	public void tcsStartTakesTcsThemeAndDefaults() throws Exception {
		MainActivity a = Screen.launch(TCSMainActivity.class);
		android.util.TypedValue tv = new android.util.TypedValue();
		// The TCS theme is set on the application so that myColor1 resolves from it.
		a.getApplication().setTheme(R.style.AppThemeTcs);
		a.getApplication().getTheme().resolveAttribute(R.attr.myColor1, tv, true);
		assertEquals(tv.data, MainActivity.COLOR1);
		assertEquals("8400", User.pref("port_http"));
		assertEquals("orange", User.pref("color"));
	}
}
