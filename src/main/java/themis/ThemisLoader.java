/*
 * Loads the CPU-specific Themis native library. It prefers a copy that is already mapped into the
 * process, then an updated copy in the app's private THEMIS directory, and otherwise the library
 * packaged with the app. A pending update is described by an info file whose name carries the
 * CRC32 of the packaged library. The update is applied by verifying each staged ".tmp" file,
 * backing up the current files as ".bak", and moving the staged files into place. loadThemis must
 * set the library names before it calls loadFromUpdate, because the static fields are the state
 * the two share.
 */
package themis;

import static themis.ThemisLog.logError;
import static themis.ThemisLog.logInfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public final class ThemisLoader {
    /**
     * Shared between calls. When a later call gets a null context, it reuses the directories set
     * by an earlier call.
     */
    public static String mThemisDir = "";
    public static String mLibName = "";
    public static String mLibBaseName = "";
    public static String mNativeLibDir = "";
    // Each entry in the update info file: 4-byte CRC followed by a 256-byte file name
    public static int sEntryItemSize = 4 + 256;

    /**
     * Returns true only when the library was found already mapped, or when the library in the
     * THEMIS directory was loaded after an info file was found. The caller then falls back to the
     * packaged library.
     */
    public static boolean loadFromUpdate(Context context) {
        boolean bRet = false;
        if (context != null) {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            mNativeLibDir = applicationInfo.nativeLibraryDir;
            if (TextUtils.isEmpty(mNativeLibDir)) {
                logError("mNativeLibDir is Empty");
                return false;
            }

            File themisDir = context.getDir("THEMIS", Context.MODE_PRIVATE);
            if (!themisDir.exists()) {
                logInfo("not find themis dir");
                return false;
            }
            mThemisDir = themisDir.getAbsolutePath();
        }

        boolean bFind = false;

        // Scans /proc/self/maps for a mapping whose path ends with the library name. The path is
        // taken from the first '/' of the line, because the address, permission and inode fields
        // before it hold no slash.
        if (!TextUtils.isEmpty(mLibName)) {
            File mapsFile = new File("/proc/self/maps");
            if (mapsFile.exists()) {
                try {
                    String read = null;
                    final InputStream inputStream = new FileInputStream(mapsFile);
                    final InputStreamReader inputStreamReader = new InputStreamReader(
                            inputStream);
                    final BufferedReader bufReader = new BufferedReader(
                            inputStreamReader);

                    while ((read = bufReader.readLine()) != null) {
                        final String lineString = read.trim();
                        if (TextUtils.isEmpty(lineString)) {
                            continue;
                        }
                        if (lineString.endsWith(mLibName)) {
                            String strPath = lineString.substring(lineString
                                    .indexOf('/'));
                            inputStream.close();
                            System.load(strPath);
                            bFind = true;
                            break;
                        }
                    }
                    if (!bFind) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    logError(e.getMessage());
                }
            } else {
                logInfo("proc maps File doesn't not exist.");
            }
        }

        if (bFind) {
            logInfo("themis is loaded");
            return true;
        }

        // Without a context on this or an earlier call, neither directory is known and no update
        // can be located.
        if(TextUtils.isEmpty(mNativeLibDir) || TextUtils.isEmpty(mThemisDir)) {
            return false;
        }

        try {
            long fileCrc = 0;
            String strPath = mNativeLibDir + '/' + mLibName;
            logInfo("package lib themis path=" + strPath);
            // The packaged library's CRC picks the info file. A CRC of 0x1a2b3c4d gives
            // "update_1a2b3c4d.inf", and %08x pads smaller values to eight hex digits.
            fileCrc = FileCrc.checksumFile(strPath);
            String strUpdatePath = String.format("%s/update_%08x.inf",
                    mThemisDir, fileCrc);
            logInfo("strUpdatePath = " + strUpdatePath);
            File infFile = new File(strUpdatePath);
            if (!infFile.exists()) {
                logInfo("file " + strUpdatePath + " not exists");
            } else {
                RandomAccessFile baseCfgFile = new RandomAccessFile(infFile, "rw");
                FileChannel baseFileChannel = baseCfgFile.getChannel();
                //保证只做一次更新操作
                baseFileChannel.lock();
                MappedByteBuffer infBuffer = null;
                // do/while(false) lets any failed step break out to the close-and-load code below;
                // the only early return is the header checksum mismatch.
                input_inf_calc_sum : do {
                    int nSrcChcksum = 0;
                    int nMineChcksum = 0;
                    // Layout, little-endian: a 4-byte CRC32 of everything after it, then entries
                    // of 260 bytes each. The smallest useful file is 264 bytes, one header plus
                    // one entry.
                    int nLen = (int) baseFileChannel.size();
                    if (nLen < 4 + sEntryItemSize) {
                        break;
                    }
                    infBuffer = baseFileChannel.map(FileChannel.MapMode.READ_ONLY,
                            0, nLen);
                    infBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    nSrcChcksum = infBuffer.getInt();


                    byte[] bArrCalChecksum = new byte[nLen - 4];
                    infBuffer.position(4);
                    infBuffer.get(bArrCalChecksum, 0, nLen - 4);

                    CRC32 crc32 = new CRC32();
                    crc32.update(bArrCalChecksum);
                    // Only the low 32 bits are kept, so the value can be compared with the signed
                    // int read from the file.
                    nMineChcksum = (int) crc32.getValue();
                    if (nMineChcksum != nSrcChcksum) {
                        logError(String.format("checksum failed, s = %08x, m = %08x", nSrcChcksum, nMineChcksum));
                        baseCfgFile.close();
                        return bRet;
                    }
                    byte[] bArrItem = new byte[256];
                    // Partial trailing bytes are ignored: 4 + 2*260 + 10 bytes gives two entries.
                    int nCount = nLen - 4;
                    nCount /= sEntryItemSize;

                    String strSaveName = "";

                    int i = 0;
                    // Entry i starts at 4 + i*260, with its CRC first and its name 4 bytes later.
                    // Entry 1, for example, has its CRC at 264 and its name at 268.
                    input_inf_verify_file_crc32: for (; i < nCount; ++i) {
                        int nEntryIndex = i * sEntryItemSize + 4;
                        infBuffer.position(nEntryIndex + 4);
                        infBuffer.get(bArrItem, 0, 256);
                        // Uses the platform charset. trim() also strips the NUL padding after the
                        // name, since NUL is below a space.
                        strSaveName = new String(bArrItem).trim();
                        // A missing ".tmp" file checksums to 0, so it only passes if the entry
                        // also holds 0.
                        nMineChcksum = (int) FileCrc.checksumFile(mThemisDir + '/' + strSaveName + ".tmp");
                        infBuffer.position(nEntryIndex);
                        nSrcChcksum = infBuffer.getInt();
                        if (nMineChcksum != nSrcChcksum) {
                            logError(String.format("inf themis checksum failed src_file=%08x, new_file=%08x", nSrcChcksum, nMineChcksum));
                            break;
                        }
                    }
                    // Any mismatch leaves every file untouched. The current library in the THEMIS
                    // directory is still loaded below if it exists.
                    if (i != nCount) {
                        break input_inf_calc_sum;
                    }
                    int j = 0;
                    File file = null;
                    File destFile = null;
                    String strNewName = "";
                    String strOldName = "";
                    // Moves each current file aside to ".bak" before it is replaced. Names with no
                    // current file are skipped.
                    input_inf_rename_old_file: for (; j < nCount; j++) {
                        int nEntryIndex = j * sEntryItemSize + 4;
                        infBuffer.position(nEntryIndex + 4);
                        infBuffer.get(bArrItem, 0, 256);
                        strSaveName = new String(bArrItem).trim();
                        strOldName = mThemisDir + '/' + strSaveName;
                        strNewName = mThemisDir + '/' + strSaveName + ".bak";
                        file = new File(strOldName);
                        destFile = new File(strNewName);
                        if (file.exists()) {
                            boolean bSuccess = file.renameTo(destFile);
                            if (!bSuccess) {
                                logError(String.format("rename: %s failed",
                                        strOldName));
                                break;
                            }

                        }
                    }
                    if (j != nCount) {
                        break input_inf_calc_sum;
                    }
                    // Puts each verified ".tmp" file under its final name and makes it executable
                    // by the owner only. A failed setExecutable is only logged.
                    input_inf_rename_new_file: for (j = 0; j < nCount; j++) {
                        int nEntryIndex = j * sEntryItemSize + 4;
                        infBuffer.position(nEntryIndex + 4);
                        infBuffer.get(bArrItem, 0, 256);
                        strSaveName = new String(bArrItem).trim();
                        strOldName = mThemisDir + '/' + strSaveName + ".tmp";
                        strNewName = mThemisDir + '/' + strSaveName;
                        file = new File(strOldName);
                        destFile = new File(strNewName);
                        boolean bSuccess = file.renameTo(destFile);
                        if (!bSuccess) {
                            logError(String.format("rename: %s failed",
                                    strOldName));
                            break;
                        }

                        logInfo(String.format("start setExecutable file %s ", strNewName));
                        boolean bExec = destFile.setExecutable(true, true);
                        if (!bExec) {
                            logError(String.format("setExecutable file %s failed", strNewName));
                        }
                    }
                    // When every file was moved, the info file is emptied. A later call then sees
                    // fewer than 264 bytes and does not apply the update again.
                    if (j == nCount) {
                        baseCfgFile.seek(0);
                        baseCfgFile.setLength(0);
                        break input_inf_calc_sum;
                    }
                    int k = 0;
                    // Reached when a staged file could not be moved. Each ".bak" is renamed back
                    // over its final name, and each failure is logged without stopping the loop.
                    input_inf_restore_file: for (; k < nCount; ++k) {
                        int nEntryIndex = k * sEntryItemSize + 4;
                        infBuffer.position(nEntryIndex + 4);
                        infBuffer.get(bArrItem, 0, 256);
                        strSaveName = new String(bArrItem).trim();
                        strOldName = mThemisDir + '/' + strSaveName;
                        strNewName = mThemisDir + '/' + strSaveName + ".bak";

                        file = new File(strOldName);
                        destFile = new File(strNewName);
                        boolean blSuccess = destFile.renameTo(file);
                        if (!blSuccess) {
                            logError(String.format(
                                    "renameTo file %s failed", strOldName));
                        }

                    }
                } while (false);
                // Closing the file also releases the lock taken above.
                baseCfgFile.close();
                final String strLibThemis = mThemisDir + '/' + mLibName;
                File fullLibFile = new File(strLibThemis);
                if (fullLibFile.exists()) {
                    // Runs whenever the info file existed, whether or not the update was applied.
                    System.load(strLibThemis);
                    bRet = true;
                }
            }
        } catch (Throwable e) {
            logError(e.getMessage());
        }
        return bRet;
    }

    public static void loadThemis(Context context) {

        // An ABI not listed leaves the names as they were, which is empty on a first call, and
        // nothing is loaded.
        switch (Build.CPU_ABI) {
            case "arm64-v8a":
                mLibBaseName = "themis-v8";
                mLibName = "libthemis-v8.so";
                break;
            case "armeabi-v7a":
                mLibBaseName = "themis-v7";
                mLibName = "libthemis-v7.so";
                break;
            case "x86":
                mLibBaseName = "themis-x86";
                mLibName = "libthemis-x86.so";
                break;
            case "x86_64":
                mLibBaseName = "themis-x64";
                mLibName = "libthemis-x64.so";
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(mLibName) || TextUtils.isEmpty(mLibBaseName)) {
            logError("not find themis name");
            return;
        }

        do {
            boolean bRet = loadFromUpdate(context);
            if (!bRet) {
                logInfo("load from package");
                // loadLibrary takes the base name and adds the platform's "lib" prefix and ".so"
                // suffix itself.
                System.loadLibrary(mLibBaseName);
                break;
            }
            logInfo("load from update success");
        } while (false);

    }
}
