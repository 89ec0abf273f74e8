package com.melmerix.gamebox;

import android.content.Context;
import android.content.res.AssetManager;

import com.yanzhenjie.andserver.annotation.AppInfo;
import com.yanzhenjie.andserver.annotation.Config;
import com.yanzhenjie.andserver.framework.body.StreamBody;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;

/**
 * Registers the app's assets as the local server's website, so http://127.0.0.1:PORT/g.html
 * serves the same page as file:///android_asset/g.html. AndServer's AssetsWebsite needs a
 * sub-folder as its root, so the assets root is served here.
 */
@AppInfo("com.melmerix.gamebox")
@Config
public class WebsiteConfig implements WebConfig {

    @Override
    public void onConfig(Context context, Delegate delegate) {
        final AssetManager assets = context.getAssets();
        delegate.addWebsite(new Website() {
            @Override
            public boolean intercept(HttpRequest request) {
                try {
                    assets.open(request.getPath().substring(1)).close();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            public ResponseBody getBody(HttpRequest request, HttpResponse response) throws IOException {
                String path = request.getPath().substring(1);
                return new StreamBody(assets.open(path), MediaType.getFileMediaType(path));
            }
        });
    }
}
