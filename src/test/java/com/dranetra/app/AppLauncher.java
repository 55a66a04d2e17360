package com.dranetra.app;

import static com.dranetra.app.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does, here under Robolectric: MainActivity created and resumed, the
 * page that it asks for handed to its WebView through its own WebViewClient, as a WebView would.
 * Prints what the screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void start() throws Exception {
        MainActivity main = startMain().get();
        print("Al iniciar", main);
        WebView view = webView(main);
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(view, request(url, true));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        client.onPageFinished(view, url);
        print("Con la página cargada", main);
        System.out.println("  WebView " + (view.getVisibility() == View.VISIBLE ? "visible" : "oculto")
                + " · " + url + " · " + page.getMimeType() + " · " + html.length() + " caracteres");
        String text = html.replaceAll("(?s)<(script|style|section)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ").trim();
        System.out.println("  Página: " + text);
    }

    private static void print(String moment, MainActivity main) {
        System.out.println(moment + ":");
        for (TextView t : texts(main.getWindow().getDecorView())) {
            if (t.isShown() && t.getText().length() > 0) System.out.println("  " + t.getText());
        }
    }
}
