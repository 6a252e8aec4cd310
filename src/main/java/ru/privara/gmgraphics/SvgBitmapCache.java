package ru.privara.gmgraphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import ru.privara.gmgraphics.svg.SvgBitmapLoader;

/**
 * Класс для кэширования svg изображений
 */
public final class SvgBitmapCache {

    private HashMap<String, Bitmap> bitmaps;

    private final AssetManager assets;
    private String cacheDir = "";

    private static SvgBitmapCache instance = null;



    /**
     * Only the AssetManager and the directory path are kept, not the Context itself.
     */
    private SvgBitmapCache(final Context context) {
        File cacheFile = null;
        // From API 23 the PNGs go to the no-backup directory, so they are left out of auto backup.
        // Earlier versions use the ordinary files directory.
        if (Build.VERSION.SDK_INT >= 23)
            cacheFile = context.getNoBackupFilesDir();
        else
            cacheFile = context.getFilesDir();

        if (cacheFile != null)
            cacheDir = cacheFile.getAbsolutePath();

        assets = context.getAssets();
    }



    private String getCachePath(String key) {
        // For key "icon48_0" this gives <cacheDir>/png/icon48_0.png.
        return cacheDir + "/png/" + key + ".png";
    }

    /**
     * Created lazily on the first call and not synchronized. Later calls ignore their context
     * argument.
     */
    public static SvgBitmapCache getInstance(Context context) {
        if (instance == null)
            instance = new SvgBitmapCache(context);

        return instance;
    }



    /**
     * A null bitmap is ignored. Write failures are only printed, so the bitmap then exists in
     * memory alone and is rendered again after a restart. Quality 100 has no effect, since PNG is
     * lossless.
     */
    private static void saveBitmap(Bitmap bmp, String path) {
        if (bmp != null) {
            File file = new File(path);
            File dir = new File(path.substring(0, path.lastIndexOf("/")));
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Возвращает изображение погоды из кэша
     * @param name Название иконки
     * @param size Размере иконки
     * @return Объект Bitmap с загруженной иконкой
     */
    public Bitmap getWeatherBitmap(String name, int size) {
        return loadBitmap("svg_weather", name, size, 0);
    }

    /**
     * Возвращает изображение индикатора из кэша
     * @param name Название иконки
     * @param size Размере иконки
     * @param rotation Угол поворота иконки
     * @return Объект Bitmap с загруженной иконкой
     */
    public Bitmap getIndicatorBitmap(String name, int size, int rotation) {
        return loadBitmap("svg_indicator", name, size, rotation);
    }



    /**
     * Возвращает изображение для нужной задачи из кэша
     * @param folder Название папки в assets, где лежащит нужный ресурс
     * @param name Название иконки
     * @param size Размере иконки
     * @param rotation Угол поворота иконки
     * @return Объект Bitmap с загруженной иконкой
     */
    public Bitmap loadBitmap(String folder, String name, int size, int rotation) {
        if (bitmaps == null) {
            bitmaps = new HashMap<String, Bitmap>();
        }
        // The folder is not part of the key, so the same name and size from different folders
        // share one entry. Name "icon", size 48 and rotation 90 give "icon48_90".
        String key = name + String.valueOf(size) + "_" + String.valueOf(rotation);
        if (!bitmaps.containsKey(key)) {
            // The disk copy is tried first. The SVG is rendered only when that file is missing or
            // unreadable.
            Bitmap bitmap = BitmapFactory.decodeFile(getCachePath(key));
            if (bitmap != null)
                bitmaps.put(key, bitmap);

            if (bitmap == null) {
                try {
                    bitmap = SvgBitmapLoader.renderSvg(assets, folder + "/" + name + ".svg", size);
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Rotation enlarges the bitmap to the rotated bounding box. The second
                        // createBitmap crops the centre back to the original width and height, so
                        // corners may be cut off. A 100 by 100 image at 45 degrees grows to
                        // roughly 141 by 141 and is cropped from an offset of about 20.
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap = Bitmap.createBitmap(rotated, (rotated.getWidth() - width) / 2, (rotated.getHeight() - height) / 2, width, height);
                    }
                    saveBitmap(bitmap, getCachePath(key));
                } catch (IOException e) {
                   e.printStackTrace();
                    // A failed render leaves nothing in the map, so this call returns null and the
                    // next call tries again.
                    bitmap = null;
                }
            }
            if (bitmap != null)
                bitmaps.put(key, bitmap);
        }

        return bitmaps.get(key);
    }

    /**
     * Возвращает изображение погоды квадратной формы из кэша
     * @param name Название иконки
     * @param size Размере иконки
     * @param mode Режим выравнивания иконки по вертикали
     * @return Объект Bitmap с загруженной иконкой
     */
    public Bitmap getSquareBitmap(String name, int size, int mode) {
        if (bitmaps == null) {
            bitmaps = new HashMap<String, Bitmap>();
        }

        // mode is part of the key, so each alignment of a name and size has its own entry.
        String key = "square_" + name + String.valueOf(size) + "_" + String.valueOf(mode);
        // Only the in-memory map is checked here; this method does not read back the PNG it saves
        // below.
        if (!bitmaps.containsKey(key)) {
            Bitmap bmp = getWeatherBitmap(name, size);
            if (bmp != null) {
                // An icon that is already square is returned as is and is not stored under the
                // square key.
                if (bmp.getWidth() == bmp.getHeight())
                    return bmp;

                Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(dst);
                // Mode 1 centres the icon vertically; 0 and any other value align it to the top.
                // With size 48 and height 30, mode 1 draws the icon 9 pixels down.
                switch (mode) {
                case 1:
                    canvas.drawBitmap(bmp, 0, (size - bmp.getHeight()) / 2, null);
                    break;
                case 0:
                default:
                    canvas.drawBitmap(bmp, 0, 0, null);
                    break;
                }

                saveBitmap(dst, getCachePath(key));
                bitmaps.put(key, dst);
            }
        }

        return  bitmaps.get(key);

    }



    /**
     * Функция очищает кэш
     * @param context контекст приложения
     * @return false, если не удалось удалить файлы кэша
     */
    public boolean clearCache(Context context) {
        // Only files on disk are removed. Bitmaps already in the map stay there and keep being
        // returned.
        File dir = new File(cacheDir + "/png");
        if (dir.exists()) {
            try {
                // listFiles can return null; the catch turns that into a false result.
                File[] files = dir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            } catch (Exception e) {
                return false;
            }

            // From API 23 this also empties and removes the png folder in the files directory,
            // which the constructor uses below API 23. Failures there are ignored and do not
            // change the result.
            if (Build.VERSION.SDK_INT >= 23) {
                File cacheFile = context.getFilesDir();
                if (cacheFile != null) {
                    dir = new File(cacheFile.getAbsolutePath() + "/png");

                    if (dir.exists()) {
                        try {
                            File[] files = dir.listFiles();
                            for (File file : files) {
                                file.delete();
                            }
                            dir.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Also returned when the cache directory does not exist.
        return true;
    }


}
