/*
 * Base for classes that need a playable URL. resolveUrl asks the supplier on every call and
 * returns http and https URLs unchanged. Any other string is parsed as a Uri and passed to
 * VideoServerService.registerVideo, which returns a URL on the local server. A null supplier gives
 * null, and registerVideo also returns null when the file info cannot be read.
 */
package app.web;

import android.content.Context;
import android.net.Uri;

import java.util.function.Supplier;

public abstract class UrlResolver {
    protected Context context;
    private Supplier<String> urlSupplier;
    public UrlResolver(Context context, Supplier<String> urlSupplier) {
        this.context = context;
        this.urlSupplier = urlSupplier;
    }

    protected String resolveUrl() {
        if(urlSupplier == null) return null;
        String url = urlSupplier.get();
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            // 说明是本地文件， 转一下url
            url = VideoServerService.registerVideo(context, Uri.parse(url));
        }

        return url;
    }
}
