package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start: what Android does when the app's icon is tapped, on Robolectric. Resolves the
 * launcher from the manifest, starts it, prints the texts it shows and draws it to
 * target/screens/launcher.png. With -Dpage=AudioNNNNNN it then taps that page in the launcher,
 * plays the page's first track and draws the page to target/screens/AudioNNNNNN.png. Not named
 * *Test, so `mvn test` leaves it out; run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dpage=Audio340009]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertTrue("no launcher in the manifest", !found.isEmpty());
        main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        Activity launcher = show(main, "launcher");
        String page = System.getProperty("page");
        if (page != null) {
            openPage(launcher, page);
        }
    }

    /** Taps the page's row in the launcher, plays the page's first track and draws the page. */
    static void openPage(Activity launcher, String page) throws Exception {
        int row = Arrays.asList(MainActivity.PAGES).indexOf(page);
        assertTrue("no page " + page + " in the launcher", row >= 0);
        shadowOf((ListView) launcher.findViewById(R.id.page_list)).performItemClick(row);
        ServiceHost.registerTracks();
        AudioService player = ServiceHost.service(AudioService.class);
        Activity opened = start(shadowOf(launcher).getNextStartedActivity());
        ServiceHost.deliver();
        ((RecyclerView) opened.findViewById(R.id.recycler)).getChildAt(0).performClick();
        ServiceHost.deliver();
        System.out.println(page + " plays " + player.getTitle() + ": " + player.getState());
        draw(opened, page);
    }

    /** Starts the activity the intent names, prints its texts and writes target/screens/NAME.png. */
    static Activity show(Intent intent, String name) throws Exception {
        return draw(start(intent), name);
    }

    static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Prints the activity's texts and writes target/screens/NAME.png. */
    static Activity draw(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("app.buildDir", "target"), "screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("wrote " + out.getAbsolutePath());
        return activity;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
