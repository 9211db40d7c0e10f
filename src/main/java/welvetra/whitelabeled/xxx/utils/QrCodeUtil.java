package welvetra.whitelabeled.xxx.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws codes (QR and the other zxing formats) as black-on-white bitmaps.
 */
public class QrCodeUtil {

    /**
     * Encodes contents into a bitmap of at least width by height pixels. With withMargin false the
     * quiet zone around the code is left out, so a small picture is filled by the code itself; with
     * true the format's standard quiet zone is kept, which scanners read best on a large display.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height,
                                        boolean withMargin) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (!withMargin) {
            // Zero turns the quiet zone off; without the hint the writer's default margin applies.
            hints.put(EncodeHintType.MARGIN, 0);
        }
        // Contents the format cannot hold throw WriterException.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            // Row-major: for a 200-wide matrix, pixel (3, 2) is at index 2 * 200 + 3 = 403.
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // Sized from the matrix, which can be larger than the requested width and height.
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
