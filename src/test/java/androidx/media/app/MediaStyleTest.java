/*
 * Robolectric tests for MediaStyle. styleWith makes a builder with numbered actions and the style
 * attached, and show inflates the built RemoteViews into real views. Each test then inspects the
 * buttons in the media_actions container, the cancel button or the platform extras.
 */
package androidx.media.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStyleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A builder with this many actions, named "0", "1", ..., and the style set. */
    private MediaStyle styleWith(int actions) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "media")
                .setSmallIcon(android.R.drawable.ic_media_play);
        for (int index = 0; index < actions; index++) {
            // The title is the action's number, which the compact view test reads back as each
            // button's content description; the distinct request codes and intent actions keep the
            // pending intents apart.
            builder.addAction(android.R.drawable.ic_media_play, "" + index, PendingIntent.getActivity(
                    app, index, new Intent("action" + index), PendingIntent.FLAG_IMMUTABLE));
        }
        MediaStyle style = new MediaStyle();
        // setStyle links the style to this builder, which the generate methods reach through
        // mBuilder.
        builder.setStyle(style);
        return style;
    }

    private static View show(RemoteViews views) {
        // The FrameLayout only serves as the parent for inflation; the returned view is not
        // attached to it.
        return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static ViewGroup buttons(View shown) {
        return shown.findViewById(R.id.media_actions);
    }

    @Test
    public void buildGivesThePlatformMediaStyle() {
        MediaSessionCompat.Token token = new MediaSessionCompat(app, "test").getSessionToken();
        MediaStyle style = styleWith(3).setShowActionsInCompactView(0, 1).setMediaSession(token);
        // The two extras read back show that fillInMediaStyle passed the indices and the unwrapped
        // platform token to the platform style.
        Notification notification = style.build();
        assertArrayEquals(new int[] {0, 1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(token.getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test
    public void bigViewDrawsAtMostFiveActions() {
        // Eight actions are capped at five and, being more than three, use the wide layout; three
        // actions use the narrow one.
        RemoteViews big = styleWith(8).generateBigContentView();
        assertEquals(R.layout.notification_template_big_media, big.getLayoutId());
        assertEquals(5, buttons(show(big)).getChildCount());
        RemoteViews narrow = styleWith(3).generateBigContentView();
        assertEquals(R.layout.notification_template_big_media_narrow, narrow.getLayoutId());
        assertEquals(3, buttons(show(narrow)).getChildCount());
    }

    @Test
    public void compactViewDrawsTheActionsNamed() {
        // Two entries give two buttons, drawn in the array's order rather than the action list's.
        ViewGroup shown = buttons(show(
                styleWith(3).setShowActionsInCompactView(2, 0).generateContentView()));
        assertEquals(2, shown.getChildCount());
        assertEquals("2", shown.getChildAt(0).findViewById(R.id.action0).getContentDescription());
        assertEquals("0", shown.getChildAt(1).findViewById(R.id.action0).getContentDescription());

        MediaStyle style = styleWith(3).setShowActionsInCompactView(0, 3);
        // Index 3 with three actions is past the end, and the message gives the highest valid
        // index, 2.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, style::generateContentView);
        assertEquals("setShowActionsInCompactView: action 3 out of bounds (max 2)", error.getMessage());
    }

    @Test
    public void cancelButtonShowsWithItsIntent() {
        MediaStyle style = styleWith(1);
        // The cancel fields have no setter, so the test sets them directly from the same package.
        style.showCancelButton = true;
        style.cancelButtonIntent = PendingIntent.getActivity(app, 9, new Intent("cancel"), PendingIntent.FLAG_IMMUTABLE);
        View shown = show(style.generateContentView());
        View cancel = shown.findViewById(R.id.cancel_action);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.end_padder).getVisibility());
        // The click fires the PendingIntent, which starts an activity that Robolectric records for
        // the check below.
        cancel.performClick();
        assertEquals("cancel", shadowOf(app).getNextStartedActivity().getAction());
    }
}
