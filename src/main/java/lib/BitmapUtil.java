/*
 * Saves bitmaps under the app's default folder and picks the image format from the file name.
 */
package lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BitmapUtil {
    public static int imageCount = 0;
    public static String lastLoad;
    public static String lastError;

    /**
     * Grava o bitmap com o nome dado na pasta padrão (armazenamento externo + Util.Path).
     */
    public static void saveBitmap(Bitmap bitmap, String nome) {
        File arquivo = new File(Util.getDefaultPath(), nome);
        // Creates any missing folders on the path so the output stream can open the file.
        arquivo.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(arquivo)) {
            // Names ending in ".png" are written as PNG, which ignores the quality of 90; any
            // other name, such as "foto.jpg", is written as JPEG at quality 90.
            bitmap.compress(nome.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            // A write error is only logged and kept in lastError, and the caller gets no result.
            lastError = e.getMessage();
            Log.e(Util.APP, "saveBitmap(" + nome + ")", e);
        }
    }
}
