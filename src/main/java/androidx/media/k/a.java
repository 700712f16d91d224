package androidx.media.k;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;
import androidx.media.g_2;
import androidx.media.h_2;
import androidx.media.i;

/**
 * Media notification style. On API 21 and up the platform MediaStyle does the layout, so i() and
 * j() return null there. Below 21 this class builds the collapsed and expanded RemoteViews itself.
 */
public class a extends NotificationCompat.Style {
    int[] e = null;
    MediaSessionCompat.Token f;
    PendingIntent h;
    boolean g;

    private RemoteViews p(NotificationCompat.Action action) {
        // When action.a() is null the button is still drawn but gets no click intent, so tapping
        // it does nothing.
        boolean actionIsDisabled = (action.a() == null);
        RemoteViews button = new RemoteViews(a.a.getPackageName(), i.a);
        int buttonId = g_2.a;
        button.setImageViewResource(buttonId, action.e());
        if (!actionIsDisabled) {
            button.setOnClickPendingIntent(buttonId, action.a());
        }
        // RemoteViews.setContentDescription needs API 15, so older devices get the icon without a
        // description.
        if (Build.VERSION.SDK_INT >= 15) {
            button.setContentDescription(buttonId, action.j());
        }
        return button;
    }

    @Override
    public void b(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder notiBuilder = builder.a();
            Notification.MediaStyle style = new Notification.MediaStyle();
            m(style);
            notiBuilder.setStyle(style);
        } else if (g) {
            builder.a().setOngoing(true);
        }
    }

    @Override
    public RemoteViews i(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            return null;
        }
        return n();
    }

    @Override
    public RemoteViews j(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            return null;
        }
        return o();
    }

    Notification.MediaStyle m(Notification.MediaStyle style) {
        // A null e keeps the platform's default compact actions, and a null f attaches no session
        // token.
        if (e != null) {
            style.setShowActionsInCompactView(e);
        }
        if (f != null) {
            style.setMediaSession((MediaSession.Token) f.e());
        }
        return style;
    }

    int r() {
        return i.d;
    }

    RemoteViews n() {
        // At most five actions are drawn here. For example, eight actions give five buttons.
        int numActions = Math.min(a.b_3.size(), 5);
        // q picks the layout from the count: up to three actions use i.c, and four or five use
        // i.b.
        RemoteViews collapsedView = c(false, q(numActions), false);
        // The container is cleared first so that rebuilding never appends buttons to those from an
        // earlier build.
        collapsedView.removeAllViews(g_2.d);
        if (numActions > 0) {
            for (int index = 0; index < numActions; index++) {
                RemoteViews noti = p(a.b_3.get(index));
                collapsedView.addView(g_2.d, noti);
            }
        }
        if (g) {
            int stopButtonId = g_2.b;
            collapsedView.setViewVisibility(stopButtonId, 0);
            collapsedView.setInt(stopButtonId, "setAlpha", a.a.getResources().getInteger(h_2.a));
            collapsedView.setOnClickPendingIntent(stopButtonId, h);
        } else {
            collapsedView.setViewVisibility(g_2.b, 8);
        }
        return collapsedView;
    }

    RemoteViews o() {
        RemoteViews expandedView = c(false, r(), true);
        int numNotiActions = a.b_3.size();
        // Only the first three entries of e are used. For example, {0,2,4,5} draws actions 0, 2
        // and 4.
        int numActionsInCompact = e == null ? 0 : Math.min(e.length, 3);
        expandedView.removeAllViews(g_2.d);
        if (numActionsInCompact > 0) {
            for (int index = 0; index < numActionsInCompact; index++) {
                if (index >= numNotiActions) {
                    throw new IllegalArgumentException(String.format(
                            "setShowActionsInCompactView: action %d out of bounds (max %d)", index, numNotiActions - 1));
                }
                NotificationCompat.Action action = a.b_3.get(e[index]);
                RemoteViews actionView = p(action);

                expandedView.addView(g_2.d, actionView);
            }
        }

        // g_2.c and the stop button are shown as alternatives, never together.
        if (g) {
            expandedView.setViewVisibility(g_2.c, 8);
            int stopButtonId = g_2.b;
            expandedView.setViewVisibility(stopButtonId, 0);
            expandedView.setOnClickPendingIntent(stopButtonId, h);
            expandedView.setInt(stopButtonId, "setAlpha", a.a.getResources().getInteger(h_2.a));
        } else {
            expandedView.setViewVisibility(g_2.c, 0);
            expandedView.setViewVisibility(g_2.b, 8);
        }
        return expandedView;
    }

    int q(int numActionsInCompact) {
        return (numActionsInCompact <= 3) ? i.c : i.b;
    }

    public a s(MediaSessionCompat.Token token) {
        this.f = token;
        return this;
    }

    /**
     * Each index is a position in the action list. Below API 21 only the first three are used.
     */
    public a t(int... actionIndices) {
        this.e = actionIndices;
        return this;
    }
}
