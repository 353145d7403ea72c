// Small working replacement for Resizer (me.echodev.resizer): scales an image file so its longer
// side is the target length (aspect ratio kept) and re-encodes it with Android's Bitmap.
package me.echodev.resizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The context is ignored and no defaults are set, so target length, quality, format, file name and
 * directory must all be set before getResizedFile; the library instead defaults to a length of
 * 1080, quality 80, JPEG and the app's external files directory.
 */
public class Resizer {

    private int targetLength;
    private int quality;
    private String outputFormat;
    private String outputFilename;
    private String outputDirPath;
    private File sourceImage;

    public Resizer(Context context) {
    }

    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    public Resizer setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** "JPEG", "PNG" or "WEBP". */
    public Resizer setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    /** The output file's name without extension. */
    public Resizer setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
        return this;
    }

    public Resizer setOutputDirPath(String outputDirPath) {
        this.outputDirPath = outputDirPath;
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /**
     * Writes the resized image to outputDirPath/outputFilename.extension and returns that file.
     */
    public File getResizedFile() throws IOException {
        Bitmap source = BitmapFactory.decodeFile(sourceImage.getAbsolutePath());
        if (source == null) {
            throw new IOException("Cannot decode image " + sourceImage);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = (float) targetLength / Math.max(width, height);
        Bitmap resized = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(outputFormat.toUpperCase(Locale.ROOT));
        String extension = format == Bitmap.CompressFormat.JPEG ? "jpg" : outputFormat.toLowerCase(Locale.ROOT);
        File dir = new File(outputDirPath);
        dir.mkdirs();
        File output = new File(dir, outputFilename + "." + extension);
        try (OutputStream out = new FileOutputStream(output)) {
            if (!resized.compress(format, quality, out)) {
                throw new IOException("Cannot encode image " + output);
            }
        }
        return output;
    }
}
