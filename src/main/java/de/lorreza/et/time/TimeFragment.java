/*
 * Shows a server-hosted time page inside a WebView. The page address is built from the host, HTTP
 * port and last session stored in the app's private preferences. Load errors are reported to the
 * user as a message naming the description and the failing URL.
 */
package de.lorreza.et.time;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

public class TimeFragment extends Fragment {
    /**
     * Static, so the first view creates this client and every later instance of this fragment
     * reuses it.
     */
    private static WebViewClient mClient=null;
    private static String mUrl=null;
    private static String TAG="TIME_FRAGMENT";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"TimeFragment: onCreateView.............................................................");
        View view = inflater.inflate(R.layout.time_view, container, false);

        final WebView webView = (WebView)view.findViewById(R.id.webView);
        if (mClient==null) {
            mClient = new WebViewClient() {
                @Override
                public void onReceivedError(WebView wv, int errorCode, final String description, final String failingUrl) {
                    Util.showMessage("Fehler: "+description+"  ("+failingUrl+")");
                }
            };
        }
        SharedPreferences sharedPref = getActivity().getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String host = SettingsActivity.getHost(sharedPref);
        String port = sharedPref.getString("port_http", "");
        String session=sharedPref.getString("lastsession", "");
        mUrl="http://"+host+":"+port+"/html/et_time.html?session="+session;
        // Both settings are applied before loadUrl, so the page's scripts and DOM storage work on
        // the first load.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(mClient);
        Log.i(TAG,mUrl);
        webView.loadUrl(mUrl);
        return view;
    }

}
