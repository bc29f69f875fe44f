package io.selrilio.starforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.selrilio.starforce");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void startShowsHomeAndCopiesBundledPacks() {
        MainActivity a = launch().get();
        List<String> t = texts(a.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Star Force Recomp"));
        assertTrue(t.contains("Import your Leo ROM"));
        assertTrue(t.contains("Black Ace"));
        assertTrue(t.contains("MODS FOR LEO"));
        File packs = new File(a.getFilesDir(), "cards-black-ace/starter-boost.json");
        assertTrue(packs.isFile());
        assertFalse(new CardPacks(a.getFilesDir(), GameProfile.BLACK_ACE).enabled().contains("starter-boost"));
    }
}
