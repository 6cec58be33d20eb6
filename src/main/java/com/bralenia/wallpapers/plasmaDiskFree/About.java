/*
 * Shows the about_dialog layout with followable text links; closeWindow, shaped as a view onClick
 * handler, ends the screen with RESULT_OK.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_dialog);

        TextView t = findViewById(R.id.text);
        // Without this movement method, links in the text do not respond to taps.
        t.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void closeWindow (View view) {
        setResult(RESULT_OK);
        finish();
    }
}
