package com.selbevia.bazarkg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selbevia.bazarkg.ads.AdsListActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on this machine (README): Robolectric hosts the app, the stand-in server
 * answers, the launcher opens the home screen; its visible texts are printed and a picture of it
 * is saved as target/home.png. Run by name only (mvn test -Dtest=StartHost), never with the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartHost extends AppTestBase {

    @Test
    public void start() throws IOException {
        AdsListActivity home = startApp();
        View screen = home.getWindow().getDecorView();
        for (String text : visibleTexts(screen)) {
            System.out.println(text);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen saved as target/home.png");
    }
}
