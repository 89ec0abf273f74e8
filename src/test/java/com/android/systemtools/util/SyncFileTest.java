/*
 * Checks SyncFile's lock on the .cps file in external storage under Robolectric. The same object
 * may lock twice. Other content in the file makes locking fail until unlockCps is called. With
 * storage removed, locking fails outright.
 */
package com.android.systemtools.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncFileTest {

    @Test
    public void lockIsRefusedWhileAnotherProcessOwnsTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SyncFile syncFile = new SyncFile();
        assertTrue(syncFile.lockCps());
        assertTrue(syncFile.lockCps());
        syncFile.unlockCps();
        // Writing foreign content into the lock file stands for another owner, and the test then
        // expects the lock to be refused and the following unlockCps to clear the way.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), ".cps"))) {
            out.write("another process".getBytes());
        }
        assertFalse(syncFile.lockCps());
        syncFile.unlockCps();
        assertTrue(syncFile.lockCps());
    }

    @Test
    public void lockFailsWithoutExternalStorage() {
        // Without mounted storage there is no place for the lock file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(new SyncFile().lockCps());
    }
}
