/*
 * Decides, for each navigation in a web view, whether the app handles the URL itself or lets the
 * view load it, and answers resource requests from local caches where it can.
 * shouldOverrideUrlLoading sends schemes listed in FLWebView.handledSchemes to the flipmag and
 * flipboard hooks, a mail app, the app URL handler, the video player or an app chooser. It sends
 * other schemes to Android intent resolution or to external opening. pendingLoad stays true until
 * the first onPageFinished, and only while it is true do some routing outcomes call the
 * onUrlHandled hook. shouldInterceptRequest serves preloaded content, then cached image or network
 * bytes, tallying NetworkStats, and otherwise falls back to the default loading.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.DialogUtil;
import flipboard.gui.FLWebView;
import flipboard.io.PreloadedContentCache;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.NetworkStats;
import flipboard.toolbox.DimensionUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

/**
 * WebViewClient that routes app URLs, reports load errors and serves cached content to the web view.
 */
public class FLWebViewClient extends WebViewClient {

    /**
     * Used only to log the code, description and URL of each load error.
     */
    public final static Log logger = Log.getLog("FLWebViewClient");

    /**
     * Used with find(), so a match anywhere in the URL counts; the dots in the host names are
     * unescaped and match any character.
     */
    private static final Pattern VIDEO_URL_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Tested with matches() against only the last path segment, so "flipmag-core.js" matches but
     * "a/flipmag-core.js?x" is judged by "flipmag-core.js" alone.
     */
    private static final Pattern FLIPMAG_SCRIPT_PATTERN = Pattern.compile("flipmag-.*.js");

    /**
     * Cast to FlipboardActivity for dialogs and video playback, so those paths need an activity
     * context.
     */
    protected Context context;

    /**
     * Set true in the constructor and never changed here; it gates the mailto error dialog and all
     * of onReceivedError's handling.
     */
    private boolean showErrorDialogs;
    private final FeedItem feedItem;
    /**
     * When true, shouldInterceptRequest answers any URL held by PreloadedContentCache before
     * trying other sources.
     */
    public boolean useLocalContent = false;
    /**
     * Both config flags are read once at construction, so later config changes do not affect an
     * existing client.
     */
    private final boolean allowPreloadedArticle;
    private final boolean allowSharingImages;
    /**
     * Starts true and is only ever set false, so the onUrlHandled hook can fire only before the
     * first page finishes.
     */
    private boolean pendingLoad = true;

    public FLWebViewClient(Context context, FeedItem feedItem) {
        this.context = context;
        showErrorDialogs = true;
        this.feedItem = feedItem;
        this.allowPreloadedArticle = ConfigManager.getConfig().AllowUsingPreloadedArticleContent;
        this.allowSharingImages = ConfigManager.getConfig().AllowSharingImageData;
    }

    public final void setUseLocalContent(boolean useLocalContent) {
        this.useLocalContent = useLocalContent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean processed = true;
        if (!url.startsWith("file://")) {
            Uri uri = Uri.parse(url);
            if (FLWebView.handledSchemes.contains(uri.getScheme())) {
                if (url.startsWith("flipmag:")) {
                    // The bridge is marked ready before the command runs, and the hook's boolean
                    // result is discarded.
                    DimensionUtils.evaluateJavascript(view, "FLBridge.setReady(true);");
                    try {
                        handleFlipmagUrl(url.substring("flipmag:".length()), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log.main.errorException(e);
                    }
                } else if (url.startsWith("flipboard:")) {
                    DimensionUtils.evaluateJavascript(view, "FLBridge.setReady(true);");
                    try {
                        // The scheme prefix is stripped, so "flipboard:request-app-sign-out"
                        // reaches the hook as the command "request-app-sign-out".
                        handleFlipboardUrl(url.substring("flipboard:".length()), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log.main.errorException(e);
                    }
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("text/html");
                    intent.setData(Uri.parse(url));

                    // With no app to take the mail intent, the error dialog appears only when
                    // showErrorDialogs is set.
                    if (DimensionUtils.canResolve(context, intent)) {
                        context.startActivity(intent);
                    } else if (showErrorDialogs) {
                        DialogUtil.showError(
                                (FlipboardActivity) context,
                                context.getString(R.string.activity_to_resolve_email_intent_not_found));
                    }
                } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
                    // already routed by the URL handler
                } else if (VIDEO_URL_PATTERN.matcher(url).find()) {
                    // A null feed item passes null section and item ids to the player.
                    String sectionId = feedItem != null ? feedItem.getSectionID() : null;
                    String itemId = feedItem != null ? feedItem.getIdString() : null;
                    VideoLauncher.playVideo((FlipboardActivity) context, sectionId, itemId, url, "detail");
                } else {
                    // The chooser excludes the apps on the config blacklist and may come back
                    // null.
                    Intent intent = DimensionUtils.createChooserIntent(context, url, FlipboardManager.getInstance().getAppContext().getString(R.string.view_with_app), ConfigManager.getConfig().WebViewAppIntentBlacklist);
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                            // Only a successful launch returns early; a thrown launch error falls
                            // through to processed = false, so the view loads the URL itself.
                            if (pendingLoad) {
                                onUrlHandled();
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // let the web view load the url itself
                    processed = false;
                }
            } else {
                // Records whether an app or this view took the URL, which decides whether
                // onUrlHandled runs below.
                boolean handled = false;
                if ("intent".equals(uri.getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // only allow what a browser may launch from a web page
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector makes the intent resolve by its
                        // action and data alone, not by a component the page names.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (!DimensionUtils.canResolve(context, intent)) {
                            // With no resolving app, the page's browser_fallback_url extra is
                            // loaded in this view when it is an http(s) address; with no such
                            // fallback, the URL is left unhandled.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            // isNetworkUrl is false for a null extra, so an intent with no
                            // resolving app and no fallback stays unhandled.
                            if (URLUtil.isNetworkUrl(fallbackUrl)) {
                                handled = true;
                                view.loadUrl(fallbackUrl);
                            }
                        } else {
                            handled = true;
                            context.startActivity(intent);
                        }
                    } catch (URISyntaxException e) {
                        Log.main.errorException(e);
                        // A malformed intent URI shows this dialog whatever showErrorDialogs says.
                        DialogUtil.showError(
                                (FlipboardActivity) context,
                                context.getString(R.string.activity_to_resolve_intent_not_found));
                    }
                } else if (FLWebView.externalSchemes.contains(uri.getScheme())) {
                    // Schemes in FLWebView.externalSchemes are passed to DimensionUtils.openUri
                    // and count as handled.
                    DimensionUtils.openUri(context, uri);
                    handled = true;
                }

                if (!handled && pendingLoad) {
                    // Reached for intent URLs nobody took and for schemes in neither list, but
                    // only before the first page finishes.
                    onUrlHandled();
                }
            }
        }
        return processed;
    }

    /**
     * Empty hook for subclasses, called from shouldOverrideUrlLoading only while pendingLoad is
     * true.
     */
    public void onUrlHandled() {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every subresource URL is passed to the network manager's trackUrl, as page starts are
        // below.
        FlipboardManager.getInstance().getNetworkManager().trackUrl(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().trackUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Marks the first load done, which turns off the onUrlHandled calls.
        pendingLoad = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The view is sent to about:blank before the dialog, and the message depends on whether
        // the network manager reports a connection.
        logger.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (showErrorDialogs) {
            view.loadUrl("about:blank");
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                DialogUtil.showError(
                        (FlipboardActivity) context,
                        context.getResources().getString(R.string.network_not_available));
            } else {
                DialogUtil.showError(
                        (FlipboardActivity) context,
                        context.getResources().getString(R.string.please_try_again_later));
            }
        }
    }

    /**
     * Handles flipmag: URLs. The base implementation handles none; subclasses may override it.
     */
    public boolean handleFlipmagUrl(String command, Uri parsedUrl, WebView webView) throws UnsupportedEncodingException {
        // Default handles no command; the caller ignores the result anyway.
        return false;
    }

    /**
     * Handles flipboard: URLs. A sign-out request signs the user out; any other URL is passed to the URL handler.
     */
    public boolean handleFlipboardUrl(String command, Uri parsedUrl, WebView webView) throws UnsupportedEncodingException {
        boolean processed = false;

        // The whole command must equal the sign-out string, so one with a query suffix goes to the
        // URL handler instead.
        if ("request-app-sign-out".equals(command)) {
            FlipboardManager.getInstance().signOut((FlipboardActivity) context);
            processed = true;
        } else {
            String from = "articleDetailView";
            String referringPage;
            // The referrer defaults to "articleDetailView"; a non-empty "from" query parameter
            // such as "search" replaces it.
            if (parsedUrl != null && !TextUtils.isEmpty(referringPage = parsedUrl.getQueryParameter("from"))) {
                from = referringPage;
            }
            processed = FlipboardUrlHandler.handleUrl(context, parsedUrl, from, null);
        }

        return processed;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        HttpUrl originalUrl = null;
        try {
            // HttpUrl.parse gives null for anything that is not a well-formed http or https URL,
            // and such requests skip every cache branch below.
            originalUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            ErrorReporter.report(t, null);
        }
        if (useLocalContent && originalUrl != null && PreloadedContentCache.isCached(originalUrl.toString())) {
            response = PreloadedContentCache.createResponse();
        } else {
            // Cached sources are tried when the network is unusable, when preloaded articles are
            // allowed, or when image sharing is allowed and the path looks like an image.
            boolean useCache = !FlipboardManager.getInstance().getNetworkManager().canUseNetwork();
            boolean allowSharingSingle = allowSharingImages && originalUrl != null && isImageUrl(originalUrl);
            if (useCache || allowPreloadedArticle || allowSharingSingle) {
                try {
                    if (originalUrl != null) {
                        List<String> pathSegments = originalUrl.pathSegments();
                        if (pathSegments != null && !pathSegments.isEmpty()) {
                            String lastSegment = pathSegments.get(pathSegments.size() - 1);
                            // Online, the script URL is remembered; offline, the last remembered
                            // URL replaces the request, falling back to the requested URL when
                            // nothing was saved.
                            if (FLIPMAG_SCRIPT_PATTERN.matcher(lastSegment).matches()) {
                                if (FlipboardManager.getInstance().getNetworkManager().canUseNetwork()) {
                                    FlipboardManager.getInstance().getSharedPrefs().edit().putString("latest_flipmag_url", originalUrl.toString()).apply();
                                } else {
                                    // A stored value that does not parse leaves originalUrl null,
                                    // and then no cached response is built.
                                    originalUrl = HttpUrl.parse(FlipboardManager.getInstance().getSharedPrefs().getString("latest_flipmag_url", originalUrl.toString()));
                                }
                            }
                        }
                    }
                    if (originalUrl != null) {
                        boolean isImageUrl = isImageUrl(originalUrl);
                        // Image paths are read through ImageManager and everything else through
                        // NetworkCache, and either may return null.
                        Pair<byte[], MediaType> mediaContent = isImageUrl ? ImageManager.with(context).load(originalUrl.toString()).getBytesWithType() : NetworkCache.fetchBytesWithType(originalUrl.toString());

                        String mime = null;
                        String contentType = null;
                        byte[] bytes = null;
                        if (mediaContent != null) {
                            bytes = mediaContent.first;
                            MediaType mediaType = mediaContent.second;
                            if (mediaType != null) {
                                mime = mediaType.type();
                                if (mediaType.type() != null && mediaType.subtype() != null) {
                                    // For example, type "image" and subtype "png" give the MIME
                                    // string "image/png".
                                    mime = mediaType.type() + "/" + mediaType.subtype();
                                }
                            }

                            mediaType = mediaContent.second;
                            Charset charset;
                            if (mediaType != null && (charset = mediaType.charset()) != null) {
                                // The charset name, for example "UTF-8", is passed as the response
                                // encoding and stays null when the media type names none.
                                contentType = charset.name();
                            }
                        }
                        if (bytes != null && mime != null) {
                            long size = bytes.length;
                            // Empty or typeless content builds no response, so the request falls
                            // through to the default loading.
                            if (size > 0) {
                                AtomicInteger hits;
                                AtomicLong bytesHit;
                                // Image MIME types are counted first whatever the feed item is;
                                // otherwise the bucket follows the item's kind, and "other" takes
                                // a null item.
                                if (mime.startsWith("image")) {
                                    hits = NetworkStats.imageRequests;
                                    bytesHit = NetworkStats.imageBytes;
                                } else if (feedItem != null && feedItem.isFlipmagItem()) {
                                    hits = NetworkStats.flipmagRequests;
                                    bytesHit = NetworkStats.flipmagBytes;
                                } else if (feedItem != null && feedItem.isRssItem()) {
                                    hits = NetworkStats.rssRequests;
                                    bytesHit = NetworkStats.rssBytes;
                                } else {
                                    hits = NetworkStats.otherRequests;
                                    bytesHit = NetworkStats.otherBytes;
                                }
                                hits.incrementAndGet();
                                bytesHit.addAndGet(size);
                                response = new WebResourceResponse(mime, contentType, new ByteArrayInputStream(bytes));
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any failure in the cache path is reported and discards a partly built
                    // response, so the default loading takes over.
                    ErrorReporter.report(t, null);
                    response = null;
                }
            }
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
        }
        return response;
    }

    /**
     * Case-sensitive suffix test on the encoded path only: "/a.png?w=1" passes because the query
     * is not part of the path, "/a.PNG" fails, and "/imgjpg" passes.
     */
    private static boolean isImageUrl(HttpUrl url) {
        String path = url.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }
}
