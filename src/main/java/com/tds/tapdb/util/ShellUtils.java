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
     * Stops after the first read that returns fewer than 512 bytes, so only output already
     * available by then is returned. Bytes are decoded with the platform default charset.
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
                if (count < bufferSize) {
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
     * Runs the command by writing it as one line to a new sh's stdin. Returns null on any
     * exception, and the process is always destroyed in finally.
     */
    public String exec2(String command) {
        Process run = null;
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            run = Runtime.getRuntime().exec("sh");
            bo = new BufferedOutputStream(run.getOutputStream());
            bi = new BufferedInputStream(run.getInputStream());
            bo.write(command.getBytes());
            bo.write('\n');
            bo.flush();
            // Closing stdin ends the shell's input, so it exits after the one command and waitFor
            // returns.
            bo.close();
            // Output is read only after the shell has exited.
            run.waitFor();

            return readStream(bi);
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
