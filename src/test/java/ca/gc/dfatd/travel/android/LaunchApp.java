package ca.gc.dfatd.travel.android;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of starting the app (README: Start the app): the stand-in data server, then the
 * launcher activity on a fresh install. Prints the texts the screen shows and draws it into start.png
 * in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
        ShellSupport.launch(ShellSupport.launcherIntent());

        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the terms show on a fresh install", terms != null && terms.isShowing());
        View screen = terms.getWindow().getDecorView();
        List<String> texts = ShellSupport.texts(screen);
        assertTrue(texts.contains("Accept") && texts.contains("Decline"));
        for (String text : texts) {
            System.out.println(text);
        }

        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into " + png);
    }
}
