/*
 * Checks a URL-lengthening response and opens its resolved URL, sending "flipboard" scheme links
 * to the app URL handler and any other link to an ACTION_VIEW activity.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public final class LengthenedUrlHelper {
    public static boolean isValidResponse(LengthenURLResponse response) {
        return response != null
                && response.success
                && response.result != null
                && response.result.url != null;
    }

    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result, String navFrom, Intent intent) {
        Uri actualLinkUri = Uri.parse(result.url);
        // result.url must carry a scheme, since getScheme() is dereferenced here.
        if (actualLinkUri.getScheme().equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(context, actualLinkUri, navFrom, intent);
        } else {
            Intent newIntent = new Intent(Intent.ACTION_VIEW).setData(actualLinkUri);
            context.startActivity(newIntent);
        }
    }
}
