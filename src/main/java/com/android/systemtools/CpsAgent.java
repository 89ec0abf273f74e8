/*
 * Keeps, in one shared instance, the package names listed in the asset cps/apps.txt and hands them
 * out either first-listed or at random. Each non-blank line is trimmed into one entry, so "  com.a
 * " becomes com.a. Icons are decoded from cps/PACKAGE.png in the same assets. init must run before
 * getAppIcon, because getAppIcon opens assets through the context that init stores.
 */
package com.android.systemtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The cross-promoted apps, listed in assets/cps/apps.txt (first one current) with their icons
 * as assets/cps/PACKAGE.png.
 */
public class CpsAgent {
    private static final CpsAgent instance = new CpsAgent();

    private final List<CpsAppInfo> apps = new ArrayList<>();
    private final Random random = new Random();
    private Context context;

    public static class CpsAppInfo {
        public String strPacketName;
    }

    public static CpsAgent getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Clearing first makes a repeated init replace the list rather than append to it.
        apps.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cps/apps.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    CpsAppInfo info = new CpsAppInfo();
                    info.strPacketName = line.trim();
                    apps.add(info);
                }
            }
        } catch (IOException e) {
            // On a read error the entries read so far stay, so the list may be partial or empty.
            e.printStackTrace();
        }
    }

    public CpsAppInfo getAppInfo() {
        // Null when the list is empty, for example when the asset could not be read.
        return apps.isEmpty() ? null : apps.get(0);
    }

    public CpsAppInfo getAppInfoRandom() {
        return apps.isEmpty() ? null : apps.get(random.nextInt(apps.size()));
    }

    public Bitmap getAppIcon(String packageName) {
        try (InputStream in = context.getAssets().open("cps/" + packageName + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing icon asset gives null instead of an exception.
            return null;
        }
    }
}
