package androidx.media.k;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;
import androidx.media.R;

/**
 * Media notification style. On API 21 and up the platform MediaStyle does the layout, so
 * makeBigContentView() and makeContentView() return null there. Below 21 this class builds the
 * collapsed and expanded RemoteViews itself.
 */
public class a extends NotificationCompat.Style {
    int[] e = null;
    MediaSessionCompat.Token f;
    PendingIntent h;
    boolean g;

    private RemoteViews p(NotificationCompat.Action action) {
        // When action.getActionIntent() is null the button is still drawn but gets no click
        // intent, so tapping it does nothing.
        boolean actionIsDisabled = (action.getActionIntent() == null);
        RemoteViews button = new RemoteViews(mBuilder.mContext.getPackageName(), R.layout.notification_media_action);
        int buttonId = R.id.action0;
        button.setImageViewResource(buttonId, action.getIcon());
        if (!actionIsDisabled) {
            button.setOnClickPendingIntent(buttonId, action.getActionIntent());
        }
        // RemoteViews.setContentDescription needs API 15, so older devices get the icon without a
        // description.
        if (Build.VERSION.SDK_INT >= 15) {
            button.setContentDescription(buttonId, action.getTitle());
        }
        return button;
    }

    @Override
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder notiBuilder = builder.getBuilder();
            Notification.MediaStyle style = new Notification.MediaStyle();
            m(style);
            notiBuilder.setStyle(style);
        } else if (g) {
            builder.getBuilder().setOngoing(true);
        }
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            return null;
        }
        return n();
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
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
            style.setMediaSession((MediaSession.Token) f.getToken());
        }
        return style;
    }

    int r() {
        return R.layout.notification_template_media;
    }

    RemoteViews n() {
        // At most five actions are drawn here. For example, eight actions give five buttons.
        int numActions = Math.min(mBuilder.mActions.size(), 5);
        // q picks the layout from the count: up to three actions use
        // notification_template_big_media_narrow, and four or five notification_template_big_media.
        RemoteViews collapsedView = applyStandardTemplate(false, q(numActions), false);
        // The container is cleared first so that rebuilding never appends buttons to those from an
        // earlier build.
        collapsedView.removeAllViews(R.id.media_actions);
        if (numActions > 0) {
            for (int index = 0; index < numActions; index++) {
                RemoteViews noti = p(mBuilder.mActions.get(index));
                collapsedView.addView(R.id.media_actions, noti);
            }
        }
        if (g) {
            int stopButtonId = R.id.cancel_action;
            collapsedView.setViewVisibility(stopButtonId, 0);
            collapsedView.setInt(stopButtonId, "setAlpha", mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
            collapsedView.setOnClickPendingIntent(stopButtonId, h);
        } else {
            collapsedView.setViewVisibility(R.id.cancel_action, 8);
        }
        return collapsedView;
    }

    RemoteViews o() {
        RemoteViews expandedView = applyStandardTemplate(false, r(), true);
        int numNotiActions = mBuilder.mActions.size();
        // Only the first three entries of e are used. For example, {0,2,4,5} draws actions 0, 2
        // and 4.
        int numActionsInCompact = e == null ? 0 : Math.min(e.length, 3);
        expandedView.removeAllViews(R.id.media_actions);
        if (numActionsInCompact > 0) {
            for (int index = 0; index < numActionsInCompact; index++) {
                if (e[index] >= numNotiActions) {
                    throw new IllegalArgumentException(String.format(
                            "setShowActionsInCompactView: action %d out of bounds (max %d)", e[index], numNotiActions - 1));
                }
                NotificationCompat.Action action = mBuilder.mActions.get(e[index]);
                RemoteViews actionView = p(action);

                expandedView.addView(R.id.media_actions, actionView);
            }
        }

        // The end padder and the stop button are shown as alternatives, never together.
        if (g) {
            expandedView.setViewVisibility(R.id.end_padder, 8);
            int stopButtonId = R.id.cancel_action;
            expandedView.setViewVisibility(stopButtonId, 0);
            expandedView.setOnClickPendingIntent(stopButtonId, h);
            expandedView.setInt(stopButtonId, "setAlpha", mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
        } else {
            expandedView.setViewVisibility(R.id.end_padder, 0);
            expandedView.setViewVisibility(R.id.cancel_action, 8);
        }
        return expandedView;
    }

    int q(int numActionsInCompact) {
        return (numActionsInCompact <= 3) ? R.layout.notification_template_big_media_narrow : R.layout.notification_template_big_media;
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
