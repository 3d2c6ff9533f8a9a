/*
 * Handles local media under Pictures/Soldatia on external storage, reads text assets, checks free
 * space, and decides on uploads from the stored upload mode and network state. getOutputMediaFile
 * builds .mp4 paths in that folder, getLocalVideosDir derives the folder from it, and
 * findLLVideoOnLocal searches the same folder by id. needToUploadFile combines SharedPrefs with
 * the connectivity service.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Creates Pictures/Soldatia if needed but never the file itself, and returns null if the
     * directory cannot be made. A null or empty name becomes "SKEEGLEVID" plus a yyyyMMdd_HHmmss
     * timestamp. ".mp4" is always appended.
     */
    public static File getOutputMediaFile(String filename) {
        File mediaFile = null;

        File mediaStorageDir = new File(

                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Soldatia");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logger.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String mediaFilename;
        if (filename == null || filename.length() == 0) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mediaFilename = "SKEEGLEVID" + timeStamp;
        } else {
            mediaFilename = filename;
        }

        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mediaFilename + ".mp4");
        return mediaFile;
    }

    public static String getLocalVideosDir() {
        // The empty name only selects the timestamp default; just the parent directory is used,
        // and the call also creates that directory when it is missing.
        File outputMediaFile = getOutputMediaFile("");
        if (outputMediaFile == null) {
            return null;
        } else {
            String videosDir = outputMediaFile.getParent();
            if (!videosDir.endsWith(File.separator)) {
                videosDir += File.separator;
            }
            return videosDir;
        }
    }

    public static File findLLVideoOnLocal(String llId) {
        File localVideo = null;
        // Unlike getOutputMediaFile, this never creates the folder; a missing folder gives null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Soldatia");
        if (mediaStorageDir.exists()) {
            File[] list = mediaStorageDir.listFiles();
            // listFiles gives null for a folder that cannot be listed, e.g. without the storage permission.
            for (File file : list != null ? list : new File[0]) {
                String filename = file.getName();
                // The first file whose name contains the id and ends with mp4 wins, in whatever
                // order listFiles returns; an empty id matches any such file.
                if (filename.contains(llId) && filename.endsWith("mp4")) {
                    localVideo = file;
                    break;
                }
            }
        }
        return localVideo;
    }

    public static boolean needToUploadFile(Context context) {
        boolean result = false;
        int preferredMode = SharedPrefs.getUploadMode();
        // Any other mode value leaves the result false.
        switch (preferredMode) {
            case SharedPrefs.UPLOAD_AUTO_WIFI:
                // Upload only when connected over Wi-Fi
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.isConnected()) {
                    result = true;
                }
                break;
            case SharedPrefs.UPLOAD_AUTO_ALL:
                result = true;
                break;
        }
        return result;
    }

    public static String loadFileFromAsset(Context context, String filename) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filename);

            // available() is taken as the full asset size, and a single read fills the buffer; on
            // IOException the error is logged and null is returned.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            Logger.i(TAG, Log.getStackTraceString(ex));
        }
        return json;
    }

    public static boolean isEnoughSpaceAvailable() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to double before multiplying keeps block count times block size from overflowing
        // int; dividing by 1073741824 (2^30) gives gibibytes, so 262144 blocks of 4096 bytes gives
        // 1.0.
        double availableGB = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize() / 1073741824;
        // Anything below half a gibibyte (536870912 bytes) reports false.
        if (availableGB < 0.5) {
            return false;
        } else {
            return true;
        }
    }

}
