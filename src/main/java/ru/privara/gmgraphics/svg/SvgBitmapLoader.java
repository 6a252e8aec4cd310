package ru.privara.gmgraphics.svg;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Renders an SVG asset into an ARGB_8888 bitmap, then crops it toward the drawing's aspect ratio.
 */
public final class SvgBitmapLoader {

    /**
     * Returns null when SVGParseException is thrown, and throws IllegalArgumentException for an
     * empty document. If nodata.svg is missing too, its FileNotFoundException reaches the caller.
     */
    public static Bitmap renderSvg(AssetManager assetManager, String filePath, int bitmapSize) throws IOException {

		// Корневой обработчик
        SVG svg = null;

		// Битмап для отрисовки SVG
		Bitmap bitmap = null;
        try {
			// Не уверен, что правильно, но работает, если не подошёл по пути — рисуем стандартный
			try {
				// Загружаем SVG из ассетов
				svg = SVG.getFromAsset(assetManager, filePath);
			}
			catch (FileNotFoundException exception) {
                // Берём исходный путь и обрезаем в позиции после последнего символа /
                filePath = filePath.substring(0, filePath.lastIndexOf ("/") + 1);
                // With no "/" in the path, lastIndexOf gives -1 and the prefix is empty, so
                // nodata.svg is looked up at the asset root.
                filePath =  filePath + "nodata.svg";
				// Загружаем стандартную пиктограмму
                svg = SVG.getFromAsset(assetManager, filePath);
			}

			// Контроль параметров нарисованной картинки

			// Задаём понятные термины для ширины и высоты; -1, если не заданы в абсолютных единицах
			// (для пустого документа библиотека бросает IllegalArgumentException)
			float width = svg.getDocumentWidth();
			float height = svg.getDocumentHeight();
			RectF viewBox = svg.getDocumentViewBox();

			// Значение ratio
			// Если -1 — значит, значение не задано
			float ratio = -1;

			// Если размеры не заданы в абсолютных единицах, берём соотношение из viewBox
			if ((width < 0 || height < 0) && viewBox != null && viewBox.width() != 0 && viewBox.height() != 0) {
				ratio = viewBox.width() / viewBox.height();
			}
			// Иначе пробуем по размерам
			else if (width > 0 && height > 0) {
				ratio = width / height;
			}

			// Задаём размер файла для обработки
			int scaledSize = bitmapSize;
			if (height > width) {
				// Увеличиваем размер пропорционально высоте
				float scale = bitmapSize / width;
				// A tall image grows the square side by height/width. For example, a 50x100
				// drawing at bitmapSize 64 gives a side of 128.
				scaledSize = (int) (height * scale);
			}

			// Создаем битмап
			// Битмап создаём ARGB_8888 для сохранения прозрачности
			bitmap = Bitmap.createBitmap(scaledSize, scaledSize, Bitmap.Config.ARGB_8888);

			// Создаём "холст"
			Canvas canvas = new Canvas(bitmap);

			// Определяем размер файла для отображения SVG
            svg.setDocumentWidth(scaledSize);
            svg.setDocumentHeight(scaledSize);

			// Отрисовываем SVG на "холсте"
			svg.renderToCanvas(canvas, new RectF(0, 0, scaledSize, scaledSize));
		
			// После того, как отрисовали, проверяем, чтобы сохранить требуемые размеры
			if (ratio != 1) {
				if (ratio > 1) {
					// Обрезаем
					int delta = (int)Math.abs((scaledSize - scaledSize / ratio ) / 2);
					// Keeps a centred horizontal band. For example, side 100 and ratio 2 give
					// delta 25 and a 100x50 result.
					return  Bitmap.createBitmap(bitmap, 0, delta, scaledSize, scaledSize - delta * 2);
				}
				else if (ratio < 1) {
					// Вырубаем по центру
					return Bitmap.createBitmap(bitmap, Math.abs((scaledSize - bitmapSize) / 2), 0, bitmapSize, scaledSize);
				}
			}
	    }
		// Пытаемся поймать ошибки, когда берём размеры из файла
		catch (SVGParseException exception) {
			// Может так не надо, но поймал ошибку — обнулил битмап
			bitmap = null;
		}

		// The uncropped square is returned only when ratio is exactly 1. After SVGParseException is
		// caught, null is returned.
		return bitmap;
    }

}
