/*
 * Bitmap helpers for sharing: compressBitmap shrinks a bitmap whose JPEG encoding exceeds a
 * kilobyte limit by scaling both sides through scaleBitmap, and saveBitmapToFile writes a bitmap
 * as PNG into the app's external files directory and returns the path, often showing a toast when
 * it fails.
 */
package app.share.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import app.core.common.util.StoragePaths;
import app.core.common.ui.util.ToastUtils;

import app.res.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 分享工具类
 */
public class ShareUtils {

    /**
     * 应用地址
     */
    private static String authorityUrl = StoragePaths.rootPath + "xiaomohe/";
    /**
     * bitmap压缩
     */
    public static Bitmap compressBitmap(Bitmap bitmap, double size) {
        Bitmap bm = null;
        try{
            //建立字节数组输出流
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            //压缩比例100表示不压缩，直接把压缩后数据存放到outputStream中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            // The byte count is divided as an integer before widening, so 1500 bytes counts as 1
            // KB and the check rounds down.
            double kilobytes = outputStream.toByteArray().length/1024;
            if (kilobytes<= size) {
                bm = bitmap;
            }else {
                // 缩放图片的尺寸
                double scale =kilobytes/size;
                // Scaling each side by 1/sqrt(scale) cuts the pixel count by about the size ratio,
                // e.g. 400 KB against a 100 KB limit gives scale 4, so an 800x600 bitmap targets
                // 400x300.
                double sx = bitmap.getWidth() / Math.sqrt(scale);
                double sy = bitmap.getHeight() / Math.sqrt(scale);
                bm = scaleBitmap(bitmap, sx,sy);
            }
        }catch(Exception e){
            // Any failure, including a null bitmap, yields null rather than an exception.
            return null;
        }
        return bm ;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double sx, double sy) {
        float px = bitmap.getWidth();
        float py = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // sx and sy are target sizes in pixels, turned into factors against the current size, e.g.
        // target 400 for width 800 gives 0.5.
        matrix.postScale((float) sx / px, (float) sy / py);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) px, (int) py, matrix, true);
    }

    /**
     * save bitmap to sdcard
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap) {
        if (context == null) {
            return null;
        }
        if (bitmap == null) {
            ToastUtils.show(context, StringResources.share_save_bitmap_failed);
            return null;
        }
        String sharePicPath = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtils.show(context,StringResources.share_save_bitmap_no_sdcard);
            return null;
        }
        // If the external files directory is unavailable, path stays null and the method returns
        // null without a toast.
        File file = context.getExternalFilesDir(null);
        String path = null;
        if (file != null) {
            path = file.getAbsolutePath();
        }
        String pkgName = context.getPackageName();
        // The file name is the package name plus a fixed suffix, so every call reuses one file and
        // replaces the picture saved before.
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith(File.separator)) {
                sharePicPath = path + File.separator + pkgName + "_share_pic.png";
            } else {
                sharePicPath = path + pkgName + "_share_pic.png";
            }
            try {
                File shareImgFile = new File(sharePicPath);
                if(shareImgFile.exists()){
                    shareImgFile.delete();
                }
                shareImgFile.createNewFile();
                FileOutputStream shareImgFileOs = new FileOutputStream(shareImgFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, shareImgFileOs);
                    shareImgFileOs.flush();
                } finally {
                    shareImgFileOs.close();
                }
            } catch (Exception e) {
                // A write error shows a toast and returns null, so no missing picture is shared.
                ToastUtils.show(context,e.getMessage());
                sharePicPath = null;
            }
        }
        return sharePicPath;
    }

}
