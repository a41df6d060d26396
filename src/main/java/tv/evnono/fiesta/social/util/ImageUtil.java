/*
 * Bitmap and byte helpers: JPEG and PNG encoding to byte arrays, downloading or reading streams
 * and file ranges into bytes, decoding a file into a thumbnail of a target size, saving a bitmap
 * as PNG on external storage, and center-cropping onto a new canvas. Most methods handle failure
 * by logging or printing the stack trace and returning null or writing nothing, instead of
 * throwing. The exception is the assertion at the start of decodeSampledBitmap.
 */
package tv.evnono.fiesta.social.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import junit.framework.Assert;

/**
 * Image utility methods
 */
public class ImageUtil {

    /**
     * Cap on the sampled pixel count in decodeSampledBitmap, where it is compared against the
     * source pixel count divided by inSampleSize.
     */
    private static final int MAX_SAMPLE_PIXELS = 960 * 720 * 4;

    private static final String TAG = "ImageUtil";

    private static final Bitmap.Config DECODE_CONFIG = Bitmap.Config.RGB_565;

    public static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Steps JPEG quality down until the output is under 32 KB, that is under 32768 bytes. The
     * first loop pass compresses again at 100 and only then lowers quality, so the qualities tried
     * are 100, 100, 90 and so on down to 10. If 10 is still too large, the next pass sees quality
     * 0 and returns those bytes.
     */
    public static byte[] compressToJpegUnderLimit(Bitmap src, boolean bRecycleSrc) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;

        src.compress(Bitmap.CompressFormat.JPEG, quality, os);
        int limitKb = 32;
        while (os.toByteArray().length / 1024 >= limitKb) {
            // Loop until we get below the size_limit.
            if (quality <= 0) {
                // Out of quality steps: return as is, without recycling the source
                return os.toByteArray();
            }

            os.reset();
            src.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality -= 10;
        }

        // The source is recycled only on the normal path; the early return inside the loop leaves
        // it alive whatever bRecycleSrc says.
        if (bRecycleSrc) {
            src.recycle();
        }
        return os.toByteArray();
    }

    public static byte[] compressToPng(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Recycling after compress is fine because the encoded bytes are already in the stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (recycle)
            bitmap.recycle();
        byte[] bytes = stream.toByteArray();

        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returns null on a malformed address, an I/O error or any response other than 200. In the
     * non-200 case inputStream stays null, readStreamToBytes then fails inside its own catch, and
     * the null result is returned.
     */
    public static byte[] downloadBytes(String address) {
        URL url = null;
        InputStream inputStream = null;

        try {
            url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
                inputStream = urlConnection.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // try-with-resources accepts a null resource and simply skips closing it.
        try (InputStream in = inputStream) {
            return readStreamToBytes(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies one byte at a time until end of stream. Any exception, including a null stream,
     * returns null because bytes is assigned only after the loop finishes. The input stream is not
     * closed here.
     */
    public static byte[] readStreamToBytes(InputStream inputStream) {

        byte[] bytes = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int c = 0;

            while ((c = inputStream.read()) != -1) {
                baos.write(c);
            }

            bytes = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Reads len bytes starting at offset, with len == -1 meaning the file's full length. Returns
     * null if the name is null, the file is missing, offset is negative, len is not positive, the
     * range runs past the end, or reading fails. Example: for a 100-byte file, offset 10 with len
     * -1 gives len 100, and 10 + 100 > 100, so the result is null.
     */
    public static byte[] readFileBytes(String fileName, int offset, int len) {
        byte[] bytes = null;

        if (fileName == null)
            return bytes;

        File file = new File(fileName);
        if (!file.exists()) {
            Log.i(TAG, "readFromFile: file not found");
        } else {
            if (len == -1) {
                len = (int) file.length();
            }

            Log.d(TAG, "readFromFile : offset = " + offset + " len = " + len
                    + " offset + len = " + (offset + len));
            if (offset < 0) {
                Log.e(TAG, "readFromFile invalid offset:" + offset);
            } else if (len <= 0) {
                Log.e(TAG, "readFromFile invalid len:" + len);
            } else if ((offset + len) > (int) file.length()) {
                Log.e(TAG, "readFromFile invalid file len:" + file.length());
            } else {

                try {
                    RandomAccessFile raf = new RandomAccessFile(fileName, "r");
                    bytes = new byte[len];
                    raf.seek(offset);
                    raf.readFully(bytes);
                    raf.close();
                } catch (Exception e) {
                    Log.e(TAG, "readFromFile : errMsg = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    /**
     * The crop flag picks the mode. When true, the image is scaled to cover w by h
     * and then center-cropped; when false, it is scaled to fit inside w by h.
     */
    public static Bitmap decodeSampledBitmap(String imgPath, int h, int w,
                                             boolean crop) {

        Bitmap bitmap = null;

        // Note the parameter order, with height before width. A null or empty path or a
        // non-positive size throws AssertionFailedError, which the catch below does not handle.
        Assert.assertTrue(imgPath != null && !imgPath.equals("") && w > 0
                && h > 0);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        try {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            opt.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(imgPath, opt);
            if (bitmap != null)
                bitmap.recycle();

            Log.d(TAG, "extractThumbNail: round=" + w + "x" + h + ", crop="
                    + crop);

            final double beY = opt.outHeight * 1.0 / h;
            final double beX = opt.outWidth * 1.0 / w;
            Log.d(TAG, "extractThumbNail: extract beX = " + beX + ", beY = "
                    + beY);
            // Crop mode samples by the smaller ratio so the image still covers the target, and fit
            // mode by the larger one. Example: a 4000x3000 source with w = h = 400 gives beX 10
            // and beY 7.5, so crop mode uses 7. BitmapFactory further rounds this down to a power
            // of two when it decodes.
            opt.inSampleSize = (int) (crop ? (beY > beX ? beX : beY)
                    : (beY < beX ? beX : beY));

            if (opt.inSampleSize <= 1) {
                opt.inSampleSize = 1;
            }

            // With the example, 3000 * 4000 / 7 is about 1.71 million, below 2,764,800, so the
            // loop leaves the sample size unchanged.
            while (opt.outHeight * opt.outWidth / opt.inSampleSize > MAX_SAMPLE_PIXELS) {
                opt.inSampleSize++;
            }

            int desWidth = w;
            int desHeight = h;

            // Keeps the aspect ratio by fixing one side to the target and deriving the other. In
            // the example crop case beY < beX, so desWidth = 400 * 4000 / 3000 = 533 and the size
            // becomes 533x400.
            if (crop) {
                if (beY > beX) {
                    desHeight = (int) (1.0 * w * opt.outHeight / opt.outWidth);
                } else {
                    desWidth = (int) (1.0 * h * opt.outWidth / opt.outHeight);
                }
            } else {
                if (beY < beX) {
                    desHeight = (int) (1.0 * w * opt.outHeight / opt.outWidth);
                } else {
                    desWidth = (int) (1.0 * h * opt.outWidth / opt.outHeight);
                }
            }

            opt.inJustDecodeBounds = false;
            Log.i(TAG, "bitmap required size=" + desWidth + "x" + desHeight
                    + ", orig=" + opt.outWidth + "x" + opt.outHeight + ", sample="
                    + opt.inSampleSize);
            Bitmap bm = BitmapFactory.decodeFile(imgPath, opt);
            if (bm == null) {
                Log.e(TAG, "bitmap decode failed");
                return null;
            }
            Log.i(TAG, "bitmap decoded size=" + bm.getWidth() + "x"
                    + bm.getHeight());
            final Bitmap scale = Bitmap.createScaledBitmap(bm, desWidth,
                    desHeight, true);
            // createScaledBitmap may return the source itself when no scaling is needed
            if (scale != null && scale != bm) {
                bm.recycle();
                bm = scale;
            }

            if (crop) {
                // Takes a centered w by h window. In the example the offsets are (533 - 400) >> 1
                // = 66 and 0, which gives 400x400.
                final Bitmap cropped = Bitmap.createBitmap(bm,
                        (bm.getWidth() - w) >> 1, (bm.getHeight() - h) >> 1, w,
                        h);
                if (cropped == null) {
                    return bm;
                }

                if (cropped != bm) {
                    bm.recycle();
                }
                bm = cropped;
                Log.i(TAG, "bitmap croped size=" + bm.getWidth() + "x"
                        + bm.getHeight());
            }
            bitmap = bm;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode bitmap failed: " + e.getMessage());
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Writes nothing unless external storage is mounted. The directory is created if needed. A
     * null bitmap still leaves an empty file, because the stream opens before the null check. On
     * an I/O error the partial file is deleted.
     */
    public static void saveBitmapToFile(Bitmap bm, String outDirStr,
                                        String outPathStr) {
        if (isExternalStorageMounted()) { // check sd card
            File outDir = new File(outDirStr);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            File out = new File(outDirStr, outPathStr);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(out);
                if (bm != null
                        && bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    fos.flush();
                }

            } catch (FileNotFoundException e) {
                out.delete();
                e.printStackTrace();
            } catch (IOException e) {
                out.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap loadBitmap(String src) {
        Bitmap bitmap = null;
        try {
            // Remote path
            if (!TextUtils.isEmpty(src)
                    && (src.startsWith("http") || src.startsWith("https"))) {
                try (InputStream in = new URL(src).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                // Local Path
                bitmap = BitmapFactory.decodeFile(src);
            }
        } catch (Throwable e) {
        }
        return bitmap;
    }

    /**
     * Scales by the larger ratio so the source covers the target, then centers it, which crops the
     * overflow. Example: 200x100 into 100x100 gives scale max(0.5, 1.0) = 1.0 and left = (100 -
     * 200) / 2 = -50, so the middle 100 pixels remain. The output is RGB_565, so any alpha is
     * lost, and src is not recycled.
     */
    public static Bitmap centerCrop(Bitmap src, int des_height, int des_width) {
        Bitmap bitmap = src;

        int width = src.getWidth(), height = src.getHeight();

        float scale = Math.max((float) des_width / width,
                (float) des_height / height);

        float dx = width * scale, dy = height * scale;

        float l = (des_width - dx) / 2, t = (des_height - dy) / 2;
        RectF desrect = new RectF(l, t, l + dx, t + dy);

        bitmap = Bitmap.createBitmap(des_width, des_height, DECODE_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(src, null, desrect, paint);

        return bitmap;
    }
}
