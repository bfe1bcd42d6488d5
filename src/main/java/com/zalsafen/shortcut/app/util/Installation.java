package com.zalsafen.shortcut.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Identifies this installation of the app by a random id kept in a file of the app's own storage.
 */
public class Installation {

    public static final String TAG = LogUtils.makeLogTag(Installation.class);
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Returns true on the first run only: the installation file does not exist yet. The file is
     * created by this call.
     */
    public static synchronized boolean isNew(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        if (installation.exists()) {
            return false;
        }
        clientId(context);
        return true;
    }

    /**
     * Returns the id of this installation, creating it on first use.
     */
    public static synchronized String clientId(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                writeInstallationFile(installation);
            }
            return readInstallationFile(installation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        LogUtils.LOGD(TAG, "New installation " + installation.getAbsolutePath());
    }
}
