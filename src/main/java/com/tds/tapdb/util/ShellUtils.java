package com.tds.tapdb.util;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class ShellUtils {
    private ShellUtils() {
    }

    public static final ShellUtils getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads until the end of the stream. Bytes are decoded with the platform default charset.
     */
    private static String readStream(BufferedInputStream bi) {
        if (bi == null) {
            return "";
        }

        int bufferSize = 512;
        byte[] buffer = new byte[bufferSize];
        StringBuilder sb = new StringBuilder();
        while (true) {
            try {
                int count = bi.read(buffer);
                if (count > 0) {
                    sb.append(new String(buffer, 0, count));
                }
                if (count < 0) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs the command by writing it as one line to a new sh's stdin; the shell's error output is
     * discarded. Returns null on any exception, and the process is always destroyed in finally.
     */
    public String exec2(String command) {
        Process run = null;
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            run = Runtime.getRuntime().exec("sh");
            bo = new BufferedOutputStream(run.getOutputStream());
            bi = new BufferedInputStream(run.getInputStream());
            // Error output is never read, so it goes to /dev/null rather than filling its pipe.
            bo.write("exec 2>/dev/null\n".getBytes());
            bo.write(command.getBytes());
            bo.write('\n');
            bo.flush();
            // Closing stdin ends the shell's input, so it exits after the one command and waitFor
            // returns.
            bo.close();
            // Output is read to its end before waiting, so the shell never blocks on a full pipe.
            String output = readStream(bi);
            run.waitFor();

            return output;
        } catch (Exception e) {
            return null;
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bi != null) {
                try {
                    bi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (run != null) {
                run.destroy();
            }
        }
    }


    /**
     * 获取系统属性值方法
     *
     * @param key 属性名
     * @return 属性名对应的值
     */

    @SuppressLint("PrivateApi")
    public String getSystemProperty(String key) {
        try {
            // A failure of any kind, including the class or method being absent, yields null
            // rather than an exception.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class);
            Object ret = method.invoke(null, key);
            return null == ret ? null : (String) ret;
        } catch (Throwable th) {
            return null;
        }
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private final static ShellUtils instance = new ShellUtils();
    }
}
