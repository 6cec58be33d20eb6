package com.bralenia.wallpapers.plasmaDiskFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsItsTextWithLinksAndTheButtonClosesIt() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        TextView text = about.findViewById(R.id.text);
        assertEquals(about.getString(R.string.about), text.getText().toString());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }
}
