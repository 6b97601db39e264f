/*
 * Helpers that turn a Drawable into a Bitmap and load an image file into an ImageView, with a
 * fallback file.
 */
package lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

public abstract class CustomLayout {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is, not a copy, so changes to it also
        // affect the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Intrinsic sizes can be -1 for drawables that have no size; Math.max turns that into 1,
        // because createBitmap rejects zero or negative sizes.
        int largura = Math.max(1, drawable.getIntrinsicWidth());
        int altura = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, largura, altura);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Mostra o arquivo; se não puder ser lido, o arquivo semImagem da mesma pasta, quando houver.
     */
    public static void setImage(Context context, File arquivo, ImageView imageView, String semImagem) {
        Bitmap bitmap = BitmapFactory.decodeFile(arquivo.getPath());
        if (bitmap == null && semImagem != null && semImagem.length() > 0)
            bitmap = BitmapFactory.decodeFile(new File(arquivo.getParentFile(), semImagem).getPath());
        // When neither file decodes, the ImageView keeps whatever it showed before.
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
