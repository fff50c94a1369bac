/*
 * Stores one square JPEG avatar per user id under the app's files directory and reads it back as a
 * Bitmap. save() copies a content URI to a cache file, decodes it subsampled and turns it upright
 * from its EXIF orientation. It then crops the centre square, shrinks it to at most 512 pixels a
 * side and renames a temporary file into place. load() decodes that file, and delete() removes it;
 * all of them locate it through fileFor().
 */
package com.valronix.ledger.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 头像本地存储与裁剪:
 * - 按 userId 命名到 `Context.getFilesDir()/avatars/avatar_<userId>.jpg`
 * - 接收 content URI(可能含 EXIF 旋转),落入时统一处理成 旋转摆正 + 居中裁正方 + 超过 512px 时缩放到 512px
 */
public final class AvatarStore {

    /**
     * Largest side, in pixels, of a stored avatar; larger crops are scaled down to exactly this
     * size.
     */
    private static final int MAX_SIDE = 512;

    private AvatarStore() {
    }

    /**
     * Creates the avatars folder as a side effect, so has() and load() may create it too; the id
     * goes into the file name unchecked.
     */
    public static File fileFor(Context context, long userId) {
        File dir = new File(context.getFilesDir(), "avatars");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "avatar_" + userId + ".jpg");
    }

    public static boolean has(Context context, long userId) {
        return userId > 0 && fileFor(context, userId).isFile();
    }

    /** 读已存的头像;不存在返回 null。 */
    public static Bitmap load(Context context, long userId) {
        if (userId <= 0) {
            return null;
        }
        File file = fileFor(context, userId);
        if (!file.isFile()) {
            return null;
        }
        // 用 decodeFile 直接读已存(已裁好正方),不需 EXIF 旋转
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        // Power-of-two subsampling keeps the longer side at or below 1024: a 3000-pixel side tries
        // 1 and 2, then stops at 4 and decodes at about 750. Files written by save are at most 512
        // a side, so the sample is normally 1.
        int sample = 1;
        int biggest = Math.max(bounds.outWidth, bounds.outHeight);
        while (biggest / sample > 1024) {
            sample *= 2;
        }
        decodeOpts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
    }

    /**
     * 从 content URI 落库:复制到本地缓存 → EXIF 旋转摆正 → 居中裁正 → 缩放到 MAX_SIDE → 写到 avatar 路径。
     * 返回是否成功。
     */
    public static boolean save(Context context, long userId, Uri sourceUri) {
        if (userId <= 0 || sourceUri == null) {
            return false;
        }
        File tempFile = null;
        Bitmap decoded = null;
        Bitmap rotated = null;
        Bitmap cropped = null;
        Bitmap scaled = null;
        Bitmap result = null;
        try {
            File dir = new File(context.getFilesDir(), "avatars");
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            // The source is copied to a local file first because the bounds pass, the full decode
            // and the EXIF reader each need to read it again.
            tempFile = File.createTempFile("avatar_", ".jpg", context.getCacheDir());

            // 1. 复制 content URI → 缓存文件
            try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
                 OutputStream output = new FileOutputStream(tempFile)) {
                // openInputStream can return null; try-with-resources skips closing a null
                // resource, and finally still deletes the temp file.
                if (input == null) {
                    return false;
                }
                byte[] buf = new byte[8192];
                int len;
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
            }

            // 2. 解码原图(粗采样以省内存,超过 512 时之后还会再缩一次)
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), bounds);
            // Zero bounds mean the bytes could not be decoded as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            int sample = 1;
            int biggest = Math.max(bounds.outWidth, bounds.outHeight);
            // Same sampling as load(), applied before cropping: a 4000x3000 photo tries 1 and 2,
            // then stops at 4 and decodes at 1000x750.
            while (biggest / sample > 1024) {
                sample *= 2;
            }
            decodeOpts.inSampleSize = sample;
            decoded = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), decodeOpts);
            if (decoded == null) {
                return false;
            }

            // 3. 读 EXIF 方向,旋转到正
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // A missing or unreadable EXIF block leaves the orientation as normal.
            try {
                ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
            }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f);
                    break;
                // Mirrored orientations land here and get no correction.
                default:
                    break;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_180
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // A new bitmap is made only for a real rotation; otherwise rotated stays null and
                // baseBitmap falls back to decoded.
                rotated = Bitmap.createBitmap(decoded, 0, 0,
                        decoded.getWidth(), decoded.getHeight(), matrix, true);
            }
            Bitmap baseBitmap = rotated != null ? rotated : decoded;

            // 4. 居中裁正(取短边为正方)
            int cropSize = Math.min(baseBitmap.getWidth(), baseBitmap.getHeight());
            int xOffset = (baseBitmap.getWidth() - cropSize) / 2;
            int yOffset = (baseBitmap.getHeight() - cropSize) / 2;
            cropped = Bitmap.createBitmap(baseBitmap, xOffset, yOffset, cropSize, cropSize);

            // 5. 缩放到 MAX_SIDE
            if (cropSize > MAX_SIDE) {
                scaled = Bitmap.createScaledBitmap(cropped, MAX_SIDE, MAX_SIDE, true);
            }
            result = scaled != null ? scaled : cropped;

            // 6. 写到目标(原子:先写 .tmp 再 rename)
            File avatar = fileFor(context, userId);
            // The JPEG goes to a sibling .tmp file first, so the existing avatar is replaced only
            // after compression has succeeded.
            File tmp = new File(avatar.getParentFile(), avatar.getName() + ".tmp");
            try (OutputStream output = new FileOutputStream(tmp)) {
                if (!result.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                    return false;
                }
            }
            // The old file is deleted before the rename, and a failed rename returns false.
            if (avatar.exists() && !avatar.delete()) {
                return false;
            }
            return tmp.renameTo(avatar);
        } catch (Exception ignored) {
            return false;
        } finally {
            // The intermediate bitmaps are recycled here, including the one that was written,
            // because its bytes are already on disk. The cache copy is deleted on every path out
            // of the method.
            if (scaled != null && scaled != cropped) {
                scaled.recycle();
            }
            if (cropped != null) {
                cropped.recycle();
            }
            if (rotated != null) {
                rotated.recycle();
            }
            if (decoded != null) {
                decoded.recycle();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Missing files and non-positive ids are ignored without error.
     */
    public static void delete(Context context, long userId) {
        if (userId <= 0) {
            return;
        }
        File file = fileFor(context, userId);
        if (file.isFile()) {
            file.delete();
        }
    }
}
