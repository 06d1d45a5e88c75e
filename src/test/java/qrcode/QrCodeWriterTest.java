/*
 * Encodes a text with QrCodeWriter at a requested 200 by 160 size and checks that the matrix has
 * exactly that size. It then renders the matrix to pixels and decodes them with ZXing's
 * QRCodeReader, proving the text survives.
 */
package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QrCodeWriterTest {

    @Test
    public void encodedTextDecodesBack() throws Exception {
        BitMatrix matrix = new QrCodeWriter().encode("https://links.jigsaw.example/share?pid=42", BarcodeFormat.QR_CODE, 200, 160);
        assertEquals(200, matrix.getWidth());
        assertEquals(160, matrix.getHeight());

        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules become opaque black and clear ones opaque white, stored row by row
                // at index y * width + x, the layout RGBLuminanceSource reads.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // HybridBinarizer turns the luminance back into black and white for the reader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
        assertEquals("https://links.jigsaw.example/share?pid=42", new QRCodeReader().decode(image).getText());
    }
}
