package com.dramelix.rebotaremix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the screen named by -Dscreen (default all five in turn) with the host's
 * part done, prints its title and rows and writes target/screens/NAME.png. Not named *Test, so a plain mvn test leaves it out:
 * mvn -B test -Dtest=ScreenStart -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Audio552622
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String only = System.getProperty("screen", "");
        ScreenHost host = new ScreenHost().start();

        try {
            for(String name : only.isEmpty() ? ScreenHost.SCREENS : new String[] { only }) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.dramelix.rebotaremix." + name);
                ActivityController<? extends Activity> c = host.launch(cls, null);
                Activity a = c.get();
                host.pumpUntil(() -> !ScreenHost.rows(a).isEmpty(), 10000);

                System.out.println(name + ": " + a.getTitle());
                for(String row : ScreenHost.rows(a)) {
                    System.out.println("  " + row);
                }
                File png = new File("target/screens/" + name + ".png");
                ScreenHost.snapshot(a.getWindow().getDecorView(), png);
                System.out.println("  -> " + png);
                c.pause().stop().destroy();
                host.pump();
            }
        } finally {
            host.stop();
        }
    }
}
