/*
 * Checks three screen helpers on their own: the time labels from TimeFormatter, the colour names
 * ColorNameHelper picks for the themed accent and for given colours, and BlinkController's ticks
 * on Robolectric's main looper.
 */
package com.dramelix.rebotaremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The rules of the screen base that the screens' jobs rest on: time labels, the colour name in
 * the share fallback, and a blink that never runs twice.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * Counts the blink callbacks; each test runs on its own instance, so it starts at 0.
     */
    private int ticks;

    @Test
    public void timeLabelsAreMinutesAndSecondsWithHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms shows as 0:59, so part seconds are dropped rather than rounded up.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void colourNameIsTheNearestBasicHtmlColour() {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertEquals("Teal", ColorNameHelper.getColorName(c, ColorNameHelper.getAccentColor(c)));
        assertEquals("Red", ColorNameHelper.getColorName(c, 0xfff01010));
        // This colour is half transparent, yet the expected name still follows its colour part.
        assertEquals("Navy", ColorNameHelper.getColorName(c, 0x80000070));
    }

    @Test
    public void blinkTicksEveryHalfSecondOnceHoweverOftenStarted() {
        BlinkController blink = new BlinkController(() -> ticks++);
        blink.stop();
        blink.start();
        blink.start();
        // Two starts and one second give two ticks, not four: a second start adds no second
        // schedule, and the stop before any start changes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);

        blink.stop();
        // After stop no tick comes, however long the looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks);
    }
}
