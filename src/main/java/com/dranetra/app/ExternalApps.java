package com.dranetra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Comprueba, abre u obtiene aplicaciones externas a partir de su nombre de paquete.
 */
final class ExternalApps {
    private static final String TAG = "BaneadorApps";

    /**
     * All members are static, so the private constructor blocks instances.
     */
    private ExternalApps() {
    }

    static boolean isInstalled(Context c, String packageName) {
        if (c == null || packageName == null || packageName.trim().isEmpty()) return false;
        PackageManager pm = c.getPackageManager();
        try {
            // Only whether the package exists matters, so flags 0 asks for no extra details;
            // NameNotFoundException means the package is not installed.
            pm.getPackageInfo(packageName.trim(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "consulta de paquete fallida: " + packageName, t);
            return false;
        }
    }

    static boolean open(Context c, String packageName) {
        if (c == null || packageName == null || packageName.trim().isEmpty()) return false;
        String id = packageName.trim();
        PackageManager pm = c.getPackageManager();
        Intent intent = null;
        try {
            intent = pm.getLaunchIntentForPackage(id);
            // Apps that have only a TV launcher entry return null from the first lookup, so the
            // leanback intent is the fallback.
            if (intent == null) intent = pm.getLeanbackLaunchIntentForPackage(id);
        } catch (Throwable t) {
            Log.w(TAG, "launch intent no disponible: " + id, t);
        }
        if (intent == null) return false;
        // NEW_TASK lets the launch work when c is not an Activity context, which would otherwise
        // make startActivity throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo abrir " + id, t);
            return false;
        }
    }

    static boolean obtain(Context c, String packageName, String officialUrl) {
        if (c == null) return false;
        // A null or blank package name skips both store attempts and goes straight to officialUrl.
        String id = packageName == null ? "" : packageName.trim();
        if (!id.isEmpty()) {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                c.startActivity(market);
                return true;
            } catch (Throwable ignored) {
                // Se intenta después la ficha web canónica; si tampoco se puede abrir,
                // se cae a la web oficial de descarga.
            }
            if (openWeb(c, "https://play.google.com/store/apps/details?id=" + id)) {
                return true;
            }
        }
        return openWeb(c, officialUrl);
    }

    private static boolean openWeb(Context c, String url) {
        if (url == null || !url.startsWith("https://")) return false;
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(web);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo abrir la web oficial", t);
            return false;
        }
    }
}
