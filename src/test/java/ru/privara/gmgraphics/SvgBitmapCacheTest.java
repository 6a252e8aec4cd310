/*
 * Checks SvgBitmapCache, which turns drawings from the app's assets into bitmaps of a requested
 * size, rotation or alignment, and keeps them as PNG files under the no-backup directory. Each
 * test clears the static instance by reflection and then builds a new one for the current
 * application, because the singleton would otherwise outlive that application. GMViewsTest calls
 * freshCache for the same reason. The disk tests first write a PNG under the name the cache uses,
 * which shows that a stored file is read before any rendering.
 */
package ru.privara.gmgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgBitmapCacheTest {

    private Application app;
    private SvgBitmapCache cache;

    /** The singleton outlives a test's application; each test starts with a fresh one. */
    static SvgBitmapCache freshCache(Application app) throws Exception {
        // The name must match SvgBitmapCache's private static field; if it differs,
        // getDeclaredField throws NoSuchFieldException and every test that calls this fails.
        java.lang.reflect.Field instance = SvgBitmapCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field is set with null as the target object.
        instance.set(null, null);
        return SvgBitmapCache.getInstance(app);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cache = freshCache(app);
    }

    @Test
    public void rendersWeatherIconAtRequestedSize() {
        Bitmap icon = cache.getWeatherBitmap("d.c1", 64);
        assertEquals(64, icon.getWidth());
        assertEquals(64, icon.getHeight());
        assertEquals(0xFFFFC107, icon.getPixel(32, 32));
    }

    @Test
    public void tallIndicatorIsCroppedToRequestedWidth() {
        // precipitation_12 is a 16x48 drawing: width 20 gives a 20x60 column, filled to the top
        Bitmap bar = cache.getIndicatorBitmap("precipitation_12", 20, 0);
        assertEquals(20, bar.getWidth());
        // A width of 20 scales the 16x48 drawing by 1.25, so the column is 48 × 1.25 = 60 high.
        assertEquals(60, bar.getHeight());
        assertEquals(0xFF1E88E5, bar.getPixel(10, 3));
    }

    @Test
    public void windIconIsRotatedByDirection() {
        // the arrow points up; turned by 90 degrees it points right
        Bitmap turned = cache.getIndicatorBitmap("wind_big", 48, 90);
        assertEquals(48, turned.getWidth());
        // Turned by 90 degrees, the point right of centre is coloured and the top point is clear;
        // at 0 degrees the top point is coloured.
        assertEquals(0xFFE53935, turned.getPixel(40, 24));
        assertEquals(0, turned.getPixel(24, 8));
        assertEquals(0xFFE53935, cache.getIndicatorBitmap("wind_big", 48, 0).getPixel(24, 8));
    }

    @Test
    public void everyIconTheForecastServerSendsHasItsOwnAsset() throws Exception {
        // Each icon name the server can send must open as an asset; a missing one makes open throw
        // and the test fail.
        for (String name : ru.privara.standin.ForecastServer.ICONS)
            app.getAssets().open("svg_weather/" + name + ".svg").close();
    }

    @Test
    public void unknownNameFallsBackToNodata() {
        // A name with no asset is drawn with the nodata icon.
        assertEquals(0xFF9E9E9E, cache.getWeatherBitmap("d.c9.unknown", 48).getPixel(24, 24));
    }

    @Test
    public void keepsRenderedPngOnDiskAndClearCacheRemovesIt() {
        cache.getWeatherBitmap("n.c1", 40);
        // The file name is the icon name, then the size, then _0: n.c1 at 40 becomes n.c140_0.png.
        File png = new File(app.getNoBackupFilesDir(), "png/n.c140_0.png");
        assertTrue(png.exists());

        // clearCache reports success, and the stored PNG is gone afterwards.
        assertTrue(cache.clearCache(app));
        assertFalse(png.exists());
    }

    @Test
    public void pngOnDiskIsUsedBeforeRendering() throws Exception {
        // d.c2 at size 16 maps to d.c216_0.png; the 5 px file there is returned at its own width,
        // so the disk copy is used as it is.
        File png = new File(app.getNoBackupFilesDir(), "png/d.c216_0.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(5, cache.getWeatherBitmap("d.c2", 16).getWidth());
    }

    @Test
    public void squareBitmapKeepsEachRequestedAlignment() throws Exception {
        // a 32x16 icon on disk: mode 0 puts it at the top of the square, mode 1 in the middle
        File png = new File(app.getNoBackupFilesDir(), "png/d.c132_0.png");
        png.getParentFile().mkdirs();
        Bitmap wide = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0xFFFF0000, cache.getSquareBitmap("d.c1", 32, 0).getPixel(16, 4));
        Bitmap centred = cache.getSquareBitmap("d.c1", 32, 1);
        // Centred in a 32 px square, the 16 px tall image covers rows 8 to 23, so row 4 is empty
        // and row 20 is filled.
        assertEquals(0, centred.getPixel(16, 4));
        assertEquals(0xFFFF0000, centred.getPixel(16, 20));
    }
}
