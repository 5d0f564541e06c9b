/*
 * Keeps a per-install identifier and performs simple blocking HTTP GET requests. getAndroidId
 * reads the identifier from a private app file and, when it is absent or blank, creates a random
 * UUID and stores it through write. get fetches a URL through getBytes, parses the UTF-8 body as
 * JSON and returns its "object" member as a map. getBytes rejects any status but 200 and drains
 * the body through the InputStream overload; close swallows exceptions so cleanup never replaces a
 * result or error.
 */
package net.renvevel.web;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

public class HttpUtil {
    public static String getAndroidId(Context context) {
        String aid = read(context, "aid");
        Log.i("read aid", aid == null ? "null" : aid);
        // A blank file counts as missing: content "  " trims to length 0, so a new UUID replaces
        // it.
        if(aid == null || aid.trim().length() == 0) {
            aid = UUID.randomUUID().toString();
            Log.i("write aid", aid);
            write(context, "aid",aid);
        }
        return aid;
    }

    public static Map<String,Object> get(String url){
        // Uses a 10 s connect and 30 s read timeout, with no user agent, cookie or gzip.
        byte[] data = getBytes(url, 10000, 30000, null, null, false);
        String json = new String(data, Charset.forName("utf-8"));
        Map<String, Object>  map = JSON.parseObject(json,  Map.class);
        Object object = map.get("object");
        // Null when the JSON has no "object" key or maps it to null.
        return object == null ? null : (Map<String, Object>) object;
    }


    //从文件中读取
    private static String read(Context context,String key) {
        String json = null;
        FileInputStream fis = null;
        try {
            // A missing file raises FileNotFoundException, an IOException, so null is returned;
            // fis stays null and the exception from close in finally is absorbed.
            fis = context.openFileInput(key);
            byte[] data = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int d = -1;
            while((d = fis.read(data)) != -1) {
                bos.write(data, 0, d);
            }
            bos.close();
            json = new String(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (Exception e) {}
        }
        return json;
    }
    //写入文件
    private static String write(Context context,String key, String s) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces earlier content instead of appending.
            fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            fos.write(s.getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {}
        }
        // Always null; write errors are only printed, so callers cannot detect a failed save.
        return null;
    }




    /**
     * connectTimeout and readTimeout are in milliseconds.
     * Any failure, including a status other than 200, is rethrown as IllegalArgumentException.
     * With acceptGzip set, the body is returned as sent, not inflated.
     */
    public static byte[] getBytes(String url,int connectTimeout,int readTimeout,String userAgent,String cookie,boolean acceptGzip){
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("Accept", "text/html");
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (acceptGzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            // getResponseCode sends the request, so every header and timeout must be set before
            // it.
            int connStatus = conn.getResponseCode();
            if (connStatus != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("connStatus:" + connStatus);
            }
            in = conn.getInputStream();
            return getBytes(in);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            // in is still null if the failure came before getInputStream, which close tolerates.
            close(in);
        }
    }
    public static void close(Closeable closeable) {
        try {
            if(closeable != null) closeable.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads in 1000-byte chunks until end of stream, e.g. 2500 bytes arrive as 1000, 1000 and 500,
     * and closes the given stream itself.
     */
    public static byte[] getBytes(InputStream in) {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream(1000);
            byte[] buf = new byte[1000];
            int n = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            close(in);
            close(out);
        }
    }

}
