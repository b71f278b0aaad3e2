/*
 * Follows a first launch through the welcome pager's five pages and its dot indicators. The run
 * button must open the main screen and clear the show-welcome preference. Because of that cleared
 * preference, a second launch goes straight to the main screen.
 */
package com.ralrovan.obdlogiclite.main;

import android.support.v4.view.ViewPager;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.host.Host;
import com.ralrovan.obdlogiclite.welcome.Welcome;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends HostTest {
    @Test
    public void firstRunShowsWelcomeThenMainAndNextStartGoesStraightToMain() {
        host.launch();
        assertTrue(host.activity instanceof Welcome);
        ViewPager pager = host.activity.findViewById(R.id.vpWelcome);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(R.drawable.welcome_dot_selected, icon(R.id.ivStatus1));

        // Jumps without animation to the third page. Dots are numbered from 1, so index 2 lights
        // ivStatus3 and turns ivStatus1 off.
        pager.setCurrentItem(2, false);
        host.settle();
        assertEquals(R.drawable.welcome_dot_unselected, icon(R.id.ivStatus1));
        assertEquals(R.drawable.welcome_dot_selected, icon(R.id.ivStatus3));
        assertTrue(host.screen().contains(host.app.getString(R.string.welcomeFragment3)));

        host.tap("runApplication");
        assertTrue(host.activity instanceof Main);
        assertFalse(preferences().getBoolean(Preferences.SHOW_WELCOME_SCREEN, true));

        // A new host reads the preference saved above, so it opens the main screen directly.
        Host next = new Host();
        next.launch();
        assertTrue(next.activity instanceof Main);
        next.close();
    }
}
