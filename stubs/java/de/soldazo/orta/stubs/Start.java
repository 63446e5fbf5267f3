/*
 * The start on this machine: runs the stand-ins and MainActivity under Robolectric (the Android
 * host here), draws the first screen into target/orta-start.png and prints that path. Run it
 * through ./start.
 */
package de.soldazo.orta.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.soldazo.orta.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class Start {
    @Test
    public void start() throws Exception {
        OrtaServerStub.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/orta-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Erster Bildschirm: " + file);
    }
}
