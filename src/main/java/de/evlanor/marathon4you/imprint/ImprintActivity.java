/*
 * Shows the imprint page bundled in the app assets in a WebView under a toolbar with an up button.
 * The HTML file is read into a string, a stylesheet link is put in front, and the result is loaded
 * with the assets folder as base URL.
 */
package de.evlanor.marathon4you.imprint;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.evlanor.marathon4you.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.imprint_webView);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        StringBuilder buf = new StringBuilder();
        try {
            InputStream input = getAssets().open("imprint.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            // readLine drops the line breaks, so the lines are joined directly.
            while ((line = in.readLine()) != null) {
                buf.append(line);
            }
            in.close();
        } catch (IOException e) {
            // On a read error the page still loads with whatever was read so far, possibly
            // nothing.
            e.printStackTrace();
        }
        String htmlWithStyle = "<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" />" + buf;

        // The asset base URL lets the relative webview.css link resolve to the stylesheet in the
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlWithStyle, "text/html; charset=UTF-8", "UTF-8", null);
    }
}
