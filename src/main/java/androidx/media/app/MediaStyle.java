/*
 * Builds the media look of a notification for NotificationCompat. On API 21 and up, apply() hands
 * the compact action indices and the session token to the platform Notification.MediaStyle through
 * fillInMediaStyle. Below 21, apply() only marks the notification ongoing when the cancel button
 * is shown, and makeContentView and makeBigContentView build RemoteViews, filling the
 * media_actions container with one button per action from generateMediaActionButton. The generate
 * methods read the actions and the context through mBuilder, so the style must be set on a builder
 * before they run.
 */
package androidx.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;
import androidx.media.R;

/**
 * Media notification style. On API 21 and up the platform MediaStyle does the layout, so
 * makeBigContentView() and makeContentView() return null there. Below 21 this class builds the
 * collapsed and expanded RemoteViews itself.
 */
public class MediaStyle extends NotificationCompat.Style {
    /**
     * Indices into the builder's action list for the collapsed view; null means none are drawn
     * below API 21 and the platform's default is kept on 21 and up.
     */
    int[] actionsInCompactView = null;
    MediaSessionCompat.Token sessionToken;
    /**
     * This class has no setter for the two cancel fields, so they are assigned directly from the
     * same package; only apply() and the views built below API 21 read them.
     */
    PendingIntent cancelButtonIntent;
    boolean showCancelButton;

    private RemoteViews generateMediaActionButton(NotificationCompat.Action action) {
        // When action.getActionIntent() is null the button is still drawn but gets no click
        // intent, so tapping it does nothing.
        boolean actionIsDisabled = (action.getActionIntent() == null);
        // Each button is its own RemoteViews inflated from the action layout, so callers can add
        // several of them to one container.
        RemoteViews button = new RemoteViews(mBuilder.mContext.getPackageName(), R.layout.notification_media_action);
        int buttonId = R.id.action0;
        button.setImageViewResource(buttonId, action.getIcon());
        if (!actionIsDisabled) {
            button.setOnClickPendingIntent(buttonId, action.getActionIntent());
        }
        // RemoteViews.setContentDescription needs API 15, so older devices get the icon without a
        // description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.setContentDescription(buttonId, action.getTitle());
        }
        return button;
    }

    @Override
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notiBuilder = builder.getBuilder();
            Notification.MediaStyle style = new Notification.MediaStyle();
            fillInMediaStyle(style);
            notiBuilder.setStyle(style);
        } else if (showCancelButton) {
            // Below API 21 nothing else goes on the platform builder here; the layout comes from
            // makeContentView and makeBigContentView.
            builder.getBuilder().setOngoing(true);
        }
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return generateBigContentView();
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return generateContentView();
    }

    Notification.MediaStyle fillInMediaStyle(Notification.MediaStyle style) {
        // A null actionsInCompactView keeps the platform's default compact actions, and a null
        // sessionToken attaches no session token.
        if (actionsInCompactView != null) {
            style.setShowActionsInCompactView(actionsInCompactView);
        }
        if (sessionToken != null) {
            // The compat token wraps the platform token and getToken() unwraps it; this line runs
            // only from apply() on API 21 and up, where MediaSession.Token exists.
            style.setMediaSession((MediaSession.Token) sessionToken.getToken());
        }
        return style;
    }

    int getContentViewLayoutResource() {
        return R.layout.notification_template_media;
    }

    RemoteViews generateBigContentView() {
        // At most five actions are drawn here. For example, eight actions give five buttons.
        int numActions = Math.min(mBuilder.mActions.size(), 5);
        // getBigContentViewLayoutResource picks the layout from the count: up to three actions use
        // notification_template_big_media_narrow, and four or five notification_template_big_media.
        RemoteViews bigContentView = applyStandardTemplate(false, getBigContentViewLayoutResource(numActions), false);
        // The container is cleared first so that rebuilding never appends buttons to those from an
        // earlier build.
        bigContentView.removeAllViews(R.id.media_actions);
        if (numActions > 0) {
            for (int index = 0; index < numActions; index++) {
                RemoteViews actionView = generateMediaActionButton(mBuilder.mActions.get(index));
                bigContentView.addView(R.id.media_actions, actionView);
            }
        }
        if (showCancelButton) {
            int stopButtonId = R.id.cancel_action;
            bigContentView.setViewVisibility(stopButtonId, View.VISIBLE);
            // setInt calls the view's setAlpha(int) by name, with the alpha stored as an integer
            // resource.
            bigContentView.setInt(stopButtonId, "setAlpha", mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
            // A tap on the stop button sends cancelButtonIntent; the action buttons keep their own
            // intents.
            bigContentView.setOnClickPendingIntent(stopButtonId, cancelButtonIntent);
        } else {
            bigContentView.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return bigContentView;
    }

    RemoteViews generateContentView() {
        RemoteViews contentView = applyStandardTemplate(false, getContentViewLayoutResource(), true);
        int numNotiActions = mBuilder.mActions.size();
        // Only the first three entries of actionsInCompactView are used. For example, {0,2,4,5}
        // draws actions 0, 2 and 4.
        int numActionsInCompact = actionsInCompactView == null ? 0 : Math.min(actionsInCompactView.length, 3);
        contentView.removeAllViews(R.id.media_actions);
        if (numActionsInCompact > 0) {
            for (int index = 0; index < numActionsInCompact; index++) {
                // Each entry is checked just before it is drawn, so a bad entry throws after
                // earlier buttons were added and no view is returned. For example, {0,3} with
                // three actions throws "action 3 out of bounds (max 2)".
                if (actionsInCompactView[index] >= numNotiActions) {
                    throw new IllegalArgumentException(String.format(
                            "setShowActionsInCompactView: action %d out of bounds (max %d)", actionsInCompactView[index], numNotiActions - 1));
                }
                // Buttons follow the order of the array, not the action list: {2,0} draws action 2
                // first.
                NotificationCompat.Action action = mBuilder.mActions.get(actionsInCompactView[index]);
                RemoteViews actionView = generateMediaActionButton(action);

                contentView.addView(R.id.media_actions, actionView);
            }
        }

        // The end padder and the stop button are shown as alternatives, never together.
        if (showCancelButton) {
            contentView.setViewVisibility(R.id.end_padder, View.GONE);
            int stopButtonId = R.id.cancel_action;
            contentView.setViewVisibility(stopButtonId, View.VISIBLE);
            contentView.setOnClickPendingIntent(stopButtonId, cancelButtonIntent);
            contentView.setInt(stopButtonId, "setAlpha", mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
        } else {
            contentView.setViewVisibility(R.id.end_padder, View.VISIBLE);
            contentView.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return contentView;
    }

    int getBigContentViewLayoutResource(int numActions) {
        return (numActions <= 3) ? R.layout.notification_template_big_media_narrow : R.layout.notification_template_big_media;
    }

    /**
     * The token is read only by fillInMediaStyle, so below API 21 it has no effect on the views.
     */
    public MediaStyle setMediaSession(MediaSessionCompat.Token token) {
        this.sessionToken = token;
        return this;
    }

    /**
     * Each index is a position in the action list. Below API 21 only the first three are used.
     */
    public MediaStyle setShowActionsInCompactView(int... actionIndices) {
        // The array is kept as given, not copied, so later changes to a caller's array show at
        // build time; generateContentView and fillInMediaStyle read it.
        this.actionsInCompactView = actionIndices;
        return this;
    }
}
