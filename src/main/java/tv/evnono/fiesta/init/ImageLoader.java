/*
 * Centralises image loading on Picasso. initialize installs a process-wide Picasso singleton that
 * downloads through an OkHttp3 disk cache; display and the request getters then build loads
 * through Picasso.with, and loadBitmap reads from that same downloader directly. initialize must
 * come first, because the static cache field stays null until it runs. The remaining methods are
 * standalone bitmap helpers for matrix scaling, sampled decoding of a file to a target size, and
 * circular cropping.
 */
package tv.evnono.fiesta.init;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

import tv.evnono.fiesta.config.AppConfig;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 封装图片加载及位图处理
 */
public class ImageLoader {

    /**
     * Receives the synchronous result of loadBitmap: onSuccess gets the downloader response, and
     * onFailure follows an IOException.
     */
    public interface ImageLoadCallback {

        void onSuccess(Downloader.Response snapshot);

        void onFailure();

    }

    private static final String CACHE_DIR_NAME = "img_cache";
    /**
     * Set by initialize and shared by the Picasso singleton and loadBitmap.
     */
    private static OkHttp3Downloader cache;

    /**
     * Picasso accepts a singleton only once, so this must run once and before any Picasso.with
     * call, which would otherwise create a default instance.
     */
    public static synchronized void initialize(Context context) {
        cache = new OkHttp3Downloader(getCacheDir(context));
        Picasso.setSingletonInstance(new Picasso.Builder( context ).downloader( cache ).build());
    }

    /**
     * 外部存储可获取优先使用外部存储的缓存目录
     * @param context context
     * @return 图片缓存目录
     */
    private static File getCacheDir(Context context) {
        // getExternalCacheDir gives null when shared storage is unavailable, so it is checked
        // before canWrite.
        return context.getExternalCacheDir()!=null && context.getExternalCacheDir().canWrite()?
                new File(context.getExternalCacheDir(), CACHE_DIR_NAME)
                : new File(context.getCacheDir(), CACHE_DIR_NAME);
    }

    /**
     * 获得图片资源请求对象
     * @param context context
     * @param url 图片url
     * @return 图片请求对象
     */
    private static RequestCreator createUrlRequest(Context context, String url) {
        return Picasso
                .with(context)
                .load(url);
    }

    /**
     * 获得图片资源请求对象
     * @param context context
     * @param file 图片文件
     * @return 图片请求对象
     */
    private static RequestCreator createFileRequest(Context context, File file) {
        return Picasso
                .with(context)
                .load(file);
    }

    /**
     * Blocks the caller until the downloader answers, so it belongs off the main thread; a null or
     * empty url returns without calling either callback method.
     */
    public static void loadBitmap( Context context, String url, final ImageLoadCallback callback ) {
        if ( url != null && !url.isEmpty() ) {
            try {
                // Policy 8 sets none of Picasso's network-policy bits, so the lookup goes through the disk cache and
                // the network as usual; an IOException is reported through onFailure.
                Downloader.Response cacheEntry = cache.load( Uri.parse( url ), 8 );
                if ( callback != null ) {
                    callback.onSuccess( cacheEntry );
                }
            } catch ( IOException e ) {
                e.printStackTrace();
                if ( callback != null ) {
                    callback.onFailure();
                }
            }
        }
    }

    /**
     * 显示图片
     * @param context context
     * @param image 图片url
     * @param imageView 显示图片的ImageView
     */
    public static void display(Context context, @NonNull String image, ImageView imageView) {
        RequestCreator request = createUrlRequest(context, image);
        // CircleImageView gets the extra noFade() call before the shared fit() step; other views skip it.
        if (imageView instanceof CircleImageView) {
            request.noFade();
        }
        // fit() waits until the ImageView is measured and then resizes the image to its bounds.
        request.fit()
                .into(imageView);
    }

    /**
     * 获得图片远程访问请求
     * @param context context
     * @param image 图片远程url
     * @return 图片访问请求
     */
    public static RequestCreator getUrlRequest(Context context, @NonNull String image) {
        return createUrlRequest(context, image);
    }

    /**
     * 获得图片本地文件访问请求
     * @param context context
     * @param file 本地路径
     * @return 图片访问请求
     */
    public static RequestCreator getFileRequest(Context context, @NonNull File file) {
        return createFileRequest(context, file);
    }

    /**
     * Scales width and height independently, so the aspect ratio is not kept: 200x100 to 100x100
     * uses factors 0.5 and 1.0. A null origin returns null.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        if (AppConfig.logEnabled) Log.d("getDefaultBitmap", "width = " + width);
        if (AppConfig.logEnabled) Log.d("getDefaultBitmap", "height = " + height);
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap scaledBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        if (AppConfig.logEnabled) Log.d("getDefaultBitmap", "mDefauleBitmap getWidth = " + scaledBitmap.getWidth());
        if (AppConfig.logEnabled) Log.d("getDefaultBitmap", "mDefauleBitmap getHeight = " + scaledBitmap.getHeight());
        return scaledBitmap;
    }

    /**
     * Doubles the factor while both halved sides, divided by it, stay above the request. For
     * 4000x3000 and 500x500, the halves 1500 and 2000 pass at 1 and 2, but 1500/4=375 fails at 4,
     * so 4 is returned and the decode gives 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth){
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Recycles the source only when createScaledBitmap made a new bitmap; at equal size it returns
     * src itself, and recycling that would destroy the result.
     */
    private static Bitmap scaleAndRecycle(Bitmap src, int dstWidth, int dstHeight){
        Bitmap dst = Bitmap.createScaledBitmap(src,dstWidth,dstHeight,false);
        if(src != dst){
            src.recycle();
        }
        return dst;
    }

    /**
     * 从文件中读取图片并进行采样
     * @param file 待采样图片文件
     * @param reqWidth 指定最大宽度
     * @param reqHeight 指定最大高度
     * @return Bitmap 采样后的图片
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight){
        // At least one side must be positive; a non-positive side is later derived from the other
        // by aspect ratio, and with both non-positive the file is never read.
        if(reqWidth > 0 || reqHeight > 0){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(),options);
            options.inSampleSize = calculateInSampleSize(options,reqWidth,reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap results = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
            if (results == null) {
                // missing, or not a picture that can be decoded
                return null;
            }
            if (reqWidth <= 0) {
                // After the full decode, outWidth and outHeight describe the sampled bitmap, e.g.
                // 1000x750 with reqHeight 300 gives width 400.
                reqWidth = (int) ((float) options.outWidth / (float) options.outHeight * (float)reqHeight);
            }
            if (reqHeight <= 0) {
                reqHeight = (int) ((float) options.outHeight / (float) options.outWidth * (float)reqWidth);
            }
            // When both sides were given, the result is stretched to exactly that size.
            return scaleAndRecycle(results,reqWidth,reqHeight);
        }
        return null;
    }

    /**
     * Draws an antialiased disc whose diameter equals radius, then draws bmp with SRC_IN so only
     * pixels inside the disc remain; bmp is drawn unscaled from the top-left into a
     * radius-by-radius output.
     */
    public static Bitmap toCircle(Bitmap bmp, int radius) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawCircle(radius/2, radius/2, radius / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return output;
    }


}
