/*
 * Activity with no screen of its own that takes a link from the Facebook app, records it as the
 * launch URL and startup source, opens the resolved section, and finishes at once. Its lifecycle
 * hooks report start times to Firebase Performance.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.gui.section.SectionNavigator;
import flipboard.toolbox.Codec;

public class FacebookDeepLinkHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.service.FacebookDeepLinkHandler");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            FlipboardManager.getInstance().setStartupSource("facebook_app");
            Uri uri = intent.getData();
            if (uri != null) {
                FlipboardManager.getInstance().launchUrl = uri.toString();
                String link = uri.toString();

                // The link is encoded, prefixed with url/, and encoded again into a resolve
                // section id.
                SectionNavigator nav = SectionNavigator.forSectionIdParams("resolve/flipboard/" + Codec.encode("url/" + Codec.encode(link)));

                nav.openSectionInline(this, "facebook_app");
            }
        }
        // Finishes even when there is no intent or no URI.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.service.FacebookDeepLinkHandler");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.service.FacebookDeepLinkHandler");
        super.onStart();
    }
}
