/*
 * For every launcher activity of the package, starts the activity and lets one AppHost run what it
 * bound to and started. It then prints the screen's title, the titles of its laid-out rows and the
 * now-playing title, and writes a PNG of the whole window.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric does the host's part (AppHost runs the services that
 * the screens bind to and start) and starts every activity that the manifest marks MAIN/LAUNCHER,
 * prints what its screen shows and draws it to target/screens/NAME.png. Not a test: the normal
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's package keeps launchers from other packages out of the
        // run.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // One AppHost serves every activity started in the loop below.
        AppHost host = new AppHost();
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is harmless here.
        dir.mkdirs();
        for (ResolveInfo info : launchers) {
            // The intent keeps the MAIN action and LAUNCHER category and names the resolved
            // activity, so each screen starts as if opened from a launcher.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // deliver runs after setup, so the bindings and starts the screen made while it was
            // created and resumed are handled before its views are read.
            host.deliver();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
            // Every launcher screen is expected to have recycler, row_title and track_title views;
            // a missing one gives a NullPointerException.
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only rows laid out as children are counted, so rows outside the visible area are not
            // printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.row_title);
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
            System.out.println("  Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            // The bitmap matches the window's size. NATIVE graphics mode makes draw render real
            // pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The file is named after the simple class name, so an activity a.b.Screen is saved as
            // Screen.png.
            File png = new File(dir, info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  Screen: " + png);
        }
    }
}
