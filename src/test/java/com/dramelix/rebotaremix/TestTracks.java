package com.dramelix.rebotaremix;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test playlist data: the four parallel track arrays under made-up ids, answered by the app's own
 * Resources. They cannot be res/ entries, because the feed urls carry the test server's port.
 */
final class TestTracks {
    static final int FILES = 1;
    static final int TITLES = 2;
    static final int DESCRIPTIONS = 3;
    static final int TYPES = 4;

    /**
     * Each row is {type, file, title, description}.
     */
    static void install(String[]... rows) {
        String[][] columns = new String[4][rows.length];
        for(int i = 0; i < rows.length; i++) {
            columns[TYPES - 1][i] = rows[i][0];
            columns[FILES - 1][i] = rows[i][1];
            columns[TITLES - 1][i] = rows[i][2];
            columns[DESCRIPTIONS - 1][i] = rows[i][3];
        }
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        Resources real = base.getResources();
        Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id >= FILES && id <= TYPES ? columns[id - 1] : super.getStringArray(id);
            }
        };
        ReflectionHelpers.callInstanceMethod(base, "setResources", ClassParameter.from(Resources.class, res));
    }

    private TestTracks() {
    }
}
