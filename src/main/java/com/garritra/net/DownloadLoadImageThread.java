/*
 * Downloads one image over HTTP on its own thread to downfilepath/filename.png and keeps the file
 * only if its MD5 matches the expected value. run builds the target path and calls getImage.
 * getImage sends a GET with a 5-second connect timeout and, on status 200, passes the response
 * stream to readStream, which writes the file. getImage returns null on any failure, and run then
 * skips the check; a mismatch deletes the file. saveFile is separate and only makes sure a
 * directory exists.
 */
package com.garritra.net;

import com.garritra.global.Md5Check;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadLoadImageThread extends Thread {

    static private String TAG = DownloadLoadImageThread.class.toString();
    /**
     * These defaults never survive, since the only constructor assigns filename, downfilepath, md5
     * and url.
     */
    private String filename = "cloud.png";
    private String downfilepath;
    private String md5;
    private String url = "http://192.168.2.208:8080/apk/image/cloud.png";

    public DownloadLoadImageThread(String downfilepath, String url, String filename, String md5) {
        this.downfilepath = downfilepath;
        this.filename = filename;
        this.md5 = md5;
        this.url = url;


    }

    @Override
    public void run() {
        try {
            // filename is taken without its extension, e.g. "/sdcard/img" and "cloud" give
            // "/sdcard/img/cloud.png".
            String imagename = downfilepath + "/" + filename + ".png";
            OutputStream outputStream = getImage(url, imagename);
            if (outputStream != null) {

                // The returned stream is already closed and only signals that the file was
                // written; String.equals makes the MD5 comparison case-sensitive.
                if (!Md5Check.md5sum(imagename).equals(md5)) {
                    File file = new File(imagename);
                    file.delete();
                } else {
                    System.out.println(TAG + ":" + downfilepath + "/" + filename
                            + "is downloaded");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OutputStream getImage(String path, String filename) throws Exception {
        URL url = new URL(path);

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            // HttpURLConnection throws here for 4xx/5xx statuses, which the catch turns into a
            // null result; other non-200 statuses also end in null.
            InputStream inStream = conn.getInputStream();

            if (conn.getResponseCode() == 200) {
                return readStream(inStream, filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the whole stream to filename in 1 KB chunks, overwriting any existing file, and
     * closes both streams before returning. A failed copy deletes the partial file and rethrows.
     */
    public static OutputStream readStream(InputStream inStream, String filename) throws Exception {
        FileOutputStream outStream = new FileOutputStream(filename);
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            new File(filename).delete();
            throw e;
        } finally {
            outStream.close();
            inStream.close();
        }
        // Returned only as a non-null success marker, since it is already closed.
        return outStream;
    }

    /**
     * mkdir creates only the final path element, so nothing is created when the parent is missing.
     */
    public void saveFile(String filepathName) throws IOException {
        File dirFile = new File(filepathName);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

    }

}
