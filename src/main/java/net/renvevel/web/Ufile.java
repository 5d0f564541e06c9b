/*
 * Uploads a file to the server in chunks of at most 512 KiB, resuming from whatever offset the
 * server reports. The first up loops: read takes the chunk at the current offset, the second up
 * sends it over HTTP, and the reply is parsed as the next offset. An integer reply advances the
 * offset and shows a progress toast on the UI thread, while any other reply ends the loop and is
 * returned. getBytes and close support the stream handling, and close ignores errors.
 */
package net.renvevel.web;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 文件上传组件 
 * 
 */
public class Ufile {
    /**
     * The upper bound in bytes (524,288) on every chunk that read returns.
     */
    final int chunkSize = 512 * 1024;

    /**
     * 分块上传文件
     * 
     * @param activity
     *            用来显示上传进度
     * @param cx
     *            上下文
     * @param f
     *            文件
     * @param size
     *            文件大小，用来计算进度
     * @return 返回上传结果
     */
    public String up(final MainActivity activity, Context cx, final File f, final long size) {
        String aid = HttpUtil.getAndroidId(cx);
        Log.i("abc", aid);
        // The same device and file length always yield the same name.
        String fileNameUUID = aid + "-" + f.length() + ".mp4";
        // The first chunk starts at byte 0, and every later offset comes from the server's reply.
        int startPoint = 0;
        while (true) {
            // 上传
            String url = "http://app.example/wcm-user/receive?fileuuid=" + fileNameUUID + "&startPoint=" + startPoint;
            byte[] bs = read(f, startPoint);
            String str = up(bs, url);
            // -1 marks "no next offset", so a reply that fails to parse and a literal "-1" reply
            // both end the loop.
            int currentChunk = -1;
            try {
                currentChunk = Integer.parseInt(str);
            } catch (Exception e) {
            }
            if (currentChunk == -1) {
                // 服务器未返回下一个起始位置时，返回上传结果
                return str;
            } else {
                startPoint = currentChunk;
                // The offset is copied into a final local so the Runnable can capture it. For
                // example, offset 524,288 of a 2,000,000-byte size shows 26%.
                final int progress = startPoint;
                //上传进度
                activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						 Toast.makeText(activity.getBaseContext(), "上传进度：" + Math.round(progress * 100.0 / size) + "%", Toast.LENGTH_LONG).show();
					}
                });
               
            }
        }
    }
    /**
     * 上传内容
     * 
     * @param bs
     *            字节数组
     * @param path
     *            路径
     * @return 返回内容
     */
    public String up(byte[] bs, String path) {
        OutputStream ot = null;
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the chunk as a POST body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            ot = conn.getOutputStream();
            ot.write(bs);
            // Reading the input stream completes the request; getBytes closes it, and the finally
            // block closes the output stream.
            byte[] bd = getBytes(conn.getInputStream());
            return new String(bd, Charset.forName("utf-8"));
       } catch (Exception e) {
            // Any network failure aborts the whole chunked upload by exception, not by a reply
            // string.
            throw new RuntimeException(e);
        } finally {
            close(ot);
        }
    }

    /**
     * 读取文件内容
     * 
     * @param f
     *            文件
     * @param startPoint
     *            起始加载位置
     * @return 返回获取的内容
     */
    public byte[] read(File f, int startPoint) {
        RandomAccessFile raf = null;
        long length = f.length();
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek(startPoint);
            // Takes the smaller of the remaining bytes and chunkSize. For example, a 600,000-byte
            // file at offset 524,288 gets a 75,712-byte buffer.
            byte[] buffer = new byte[length - startPoint < chunkSize ? (int) length - startPoint : chunkSize];
            raf.read(buffer);
            return buffer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            close(raf);
        }
    }

    /**
     * 获取流字节
     * 
     * @param input
     *            输入流
     * @return 返回字节数组
     */
    public byte[] getBytes(InputStream input) {
        ByteArrayOutputStream bytesm = null;
        try {
            bytesm = new ByteArrayOutputStream(1000);
            byte[] bs = new byte[1000];
            while (true) {
                // Reads in 1,000-byte steps until end of stream returns -1.
                int n = input.read(bs);
                if (n == -1)
                    break;
                bytesm.write(bs, 0, n);
            }
            return bytesm.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            close(input);
            close(bytesm);
        }
    }

    /**
     * 关闭流
     * 
     * @param closeable
     *            流
     */
    public void close(Closeable closeable) {
        try {
            // A null argument is allowed, so callers can close in finally even if opening failed.
            if (closeable == null)
                return;
            closeable.close();
        } catch (Exception e) {
        }
    }
}
