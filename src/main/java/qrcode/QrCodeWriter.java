/*
 * Encodes text as a QR code with the ZXing Encoder and renders its modules into a BitMatrix of at
 * least the requested size. encode validates the arguments and reads the error correction level
 * and quiet-zone width from hints. scaleMatrix then scales each module by the largest whole factor
 * that fits the code plus quiet zone into the output, and centers it.
 */
package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrCodeWriter implements Writer {

    /**
     * The output grows when the requested size is smaller than the code plus quiet zone, so a 0x0
     * request gives a scale of 1 and a matrix exactly that large.
     */
    private static BitMatrix scaleMatrix(QRCode code, int widthPixels, int heightPixels,int quietZone) {
        ByteMatrix input = code.getMatrix();

        if (input == null) {
            throw new IllegalStateException();
        }
        int codeWidth = input.getWidth();
        int codeHeight = input.getHeight();

        // quiet zone on both sides
        int margin = quietZone << 1;

        int inputWidth = codeWidth + margin;
        int inputHeight = codeHeight + margin;

        int outputWidth = Math.max(widthPixels,inputWidth);
        int outputHeight = Math.max(heightPixels,inputHeight);

        int multiple = Math.min(outputWidth/inputWidth,outputHeight/inputHeight);

        // Padding uses codeWidth, not inputWidth, so the quiet zone falls inside this centered
        // margin rather than being drawn separately; odd leftovers round down on the left and top.
        int leftPadding = (outputWidth-codeWidth*multiple)/2;

        int topPadding = (outputHeight-codeHeight*multiple)/2;

        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        BitMatrix output = new BitMatrix( outputWidth, outputHeight);

        int inputY = 0;
        int outputY = topPadding;
        while (inputY < codeHeight) {
            int inputX = 0;
            int outputX = leftPadding;
            while (inputX < codeWidth) {
                // Each dark module, stored as 1, becomes a multiple-by-multiple block of set bits;
                // all other bits stay unset.
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
                inputX += 1;
                outputX += multiple;
            }
            inputY += 1;
            outputY += multiple;
        }

        return output;


    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
            throws WriterException {

        // Null contents fails here with NullPointerException before any other check.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted; scaleMatrix then uses the minimum size the code needs.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' + height);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Hint values go through toString, so an ErrorCorrectionLevel or its name such as
                // "M" both work; an unknown name makes valueOf throw IllegalArgumentException, and
                // a non-numeric MARGIN makes parseInt throw NumberFormatException.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The full hints map, possibly null, is also passed to Encoder.
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);

        return scaleMatrix(code,width,height,quietZone);
    }
}
