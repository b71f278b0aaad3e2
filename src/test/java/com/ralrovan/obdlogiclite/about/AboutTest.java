/*
 * Checks the About screen opened from the drawer: tvAboutInfo starts with the version line, holds
 * the about text with exactly one link, and reacts to taps. Under the ru qualifier the same view
 * shows the Russian text.
 */
package com.ralrovan.obdlogiclite.about;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutTest extends HostTest {

    @Test
    public void showsTheVersionLineAndTheAboutTextWithItsLink() {
        openMain("menuAbout");
        TextView info = host.activity.findViewById(R.id.tvAboutInfo);
        String text = info.getText().toString();
        assertTrue(text, text.startsWith("Version 2.0 built on September 14, 2016"));
        assertTrue(text, text.contains("reads live values, trouble codes and vehicle data"));
        // Counts the URLSpans over the whole text; the cast requires the text to be Spanned.
        URLSpan[] links = ((Spanned) info.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        // Without LinkMovementMethod the link would still be displayed but would not respond to
        // taps.
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
    }

    /**
     * The qualifier sets the locale for this test only, so resources resolve to their ru variants.
     */
    @Test
    @Config(qualifiers = "ru")
    public void russianDevicesGetTheRussianText() {
        openMain("menuAbout");
        String text = ((TextView) host.activity.findViewById(R.id.tvAboutInfo)).getText().toString();
        assertTrue(text, text.contains("читает текущие параметры"));
    }
}
