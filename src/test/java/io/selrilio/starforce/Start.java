package io.selrilio.starforce;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity from the launcher intent and prints its home screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = LauncherTest.launch().get();
        System.out.println("Icon: " + a.getResources().getResourceName(a.getApplicationInfo().icon)
                + " " + a.getApplicationInfo().loadIcon(a.getPackageManager()));
        for (String text : LauncherTest.texts(a.getWindow().getDecorView())) System.out.println(text);
    }
}
