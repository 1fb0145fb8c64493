/*
 * Computes a CRC32 over a whole file by memory-mapping it read-only in regions of at most
 * Integer.MAX_VALUE bytes, because one mapping cannot be larger. It feeds each region's bytes to a
 * single CRC32 in file order. It returns 0 when the file is missing or when reading throws.
 */
package themis;

import static themis.ThemisLog.logInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public final class FileCrc {
    public static long checksumFile(String strFileName) {
        File file = new File(strFileName);
        if (!file.exists()) {
            logInfo(String.format("file %s doesn't not exist.",
                    file.getAbsolutePath()));
            return 0;
        }
        long checksum = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            long fileLength = fis.getChannel().size();
            // Number of regions, rounded up: a file of 5,000,000,000 bytes needs 3 regions, and an
            // empty file needs none and yields a checksum of 0.
            int size = (int) Math.ceil(fileLength / (double) Integer.MAX_VALUE);
            MappedByteBuffer[] maps = new MappedByteBuffer[size];
            long offset = 0;
            long regionSize = Integer.MAX_VALUE;
            int index = 0;
            while (index < size) {
                // The last region takes only the remainder, which is 705,032,706 bytes in the
                // 5,000,000,000 example.
                if (fileLength - offset >= Integer.MAX_VALUE) {
                    regionSize = Integer.MAX_VALUE;
                } else {
                    regionSize = fileLength - offset;
                }
                maps[index] = fis.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, offset, regionSize);
                offset += regionSize;
                index += 1;
            }
            CRC32 crc = new CRC32();
            for (int i = 0; i < size; i++) {
                // Copies the whole region onto the heap so the CRC can be updated with it in one
                // call.
                byte[] tmpByte = new byte[maps[i].remaining()];
                maps[i].get(tmpByte);
                crc.update(tmpByte);
            }
            checksum = crc.getValue();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checksum;
    }
}
