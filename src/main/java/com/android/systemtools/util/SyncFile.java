/*
 * Records which process owns the ".cps" file, a file under the path that CommUtil.getSDPath
 * returns, by storing that process's pid as text inside it. lockCps and unlockCps each open the
 * file, hold an exclusive channel lock only while they read or change the stored pid, and then
 * release it. Ownership lasts between calls as the file's contents, and unlockCps clears it by
 * emptying the file.
 */
package com.android.systemtools.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class SyncFile {
    private static String CPS_FILE_NAME = ".cps";

    /**
     * Shared by lock and unlock and reset by release, so calls on one instance must not overlap.
     */
    private RandomAccessFile raf = null;

    private FileChannel channel = null;

    private FileLock lock = null;

    public boolean lockCps() {
        return  lock(CPS_FILE_NAME);
    }

    public void unlockCps() {
        unlock(CPS_FILE_NAME);
    }

    // Takes the file for this process: true when it had no owner or was already this process's,
    // false when another process owns it or the file can't be opened.
    private boolean lock(String fileName) {
        boolean result = false;
        try {
            // When no SD path is found the name is "", the constructor throws, and the catch
            // leaves result false.
            raf = new RandomAccessFile(getGlobalStrategyFile(fileName), "rw");
            channel = raf.getChannel();
            // Blocks until other processes holding this file's lock release it.
            lock = channel.lock();
            // Reads from position 0 to end of file; the write below then starts where reading
            // stopped, which is 0 for an empty file.
            String owner = readContent();
            String self = String.valueOf(android.os.Process.myPid());
            if (TextUtils.isEmpty(owner)) {
                // write this process as the owner of the lock file
                channel.write(ByteBuffer.wrap(self.getBytes()));
                result = true;
            } else {
                // Example: stored "1234" with pid 1234 gives true; stored "5678" gives false.
                result = owner.equals(self);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }

    private void unlock(String fileName) {
        try {
            String fileFullName = getGlobalStrategyFile(fileName);
            raf = new RandomAccessFile(fileFullName, "rw");
            channel = raf.getChannel();
            // The stored pid is not checked, so any caller empties the file and frees ownership.
            lock = channel.lock();
            if (lock != null) {
                // clear the owner information of the lock file
                channel.truncate(0);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    private void release() {
        // Each field is nulled only when its release or close succeeds.
        if (lock != null) {
            try {
                lock.release();
                lock = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (channel != null) {
            try {
                channel.close();
                channel = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String readContent() {
        ByteBuffer bb = ByteBuffer.allocate(1024 * 4);
        StringBuilder builder = new StringBuilder();
        try {
            // Reads 4 KB chunks until end of file; an I/O error returns the text gathered so far.
            while (channel.read(bb) != -1) {

                bb.flip(); // Prepare buffer for reading

                builder.append(CommUtil.byteBuff2String(bb));

                bb.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Yields "" when there is no SD path or CommUtil throws.
     */
    private static String getGlobalStrategyFile(String fileName) {
        String result = "";

        try {
            String path = CommUtil.getSDPath();
            if (TextUtils.isEmpty(path)) { // not hava sdcard
                return result;
            }

            result = path + File.separator + fileName;
        } catch (Exception e) {
        }

        return result;
    }
}
