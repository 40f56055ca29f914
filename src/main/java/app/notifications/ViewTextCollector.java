/*
 * Inflates each RemoteViews under a throwaway FrameLayout parent and walks the resulting tree
 * depth first to gather its text.
 */
package app.notifications;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import f2.StringUtils;

/**
 * Runs on the main looper: applies each RemoteViews and adds every non-blank text of its
 * TextViews to the set, holding the set's lock. The latch is counted down at the end, failure or
 * not.
 */
public final class ViewTextCollector implements Runnable {
    private final List<RemoteViews> views;
    private final Context context;
    private final Set<String> texts;
    private final CountDownLatch latch;

    public ViewTextCollector(List<RemoteViews> views, Context context, Set<String> texts, CountDownLatch latch) {
        this.views = views;
        this.context = context;
        this.texts = texts;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            for (RemoteViews remoteViews : views) {
                // One RemoteViews that fails to apply ends the loop, so the ones after it are not
                // read, but the texts already added stay in the set.
                collect(remoteViews.apply(context, new FrameLayout(context)));
            }
        } catch (Exception e) {
            Log.w("DrareToQrisHook", "Could not read the notification's views", e);
        } finally {
            // In finally so that a thread waiting on the latch is released even when apply throws.
            latch.countDown();
        }
    }

    /**
     * Only TextViews and ViewGroups matter; any other view adds nothing. The recursion is as deep
     * as the layout's nesting.
     */
    private void collect(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && !StringUtils.isBlank(text)) {
                // Because the target is a set, a label repeated in the layout is kept once.
                synchronized (texts) {
                    texts.add(text.toString());
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i));
            }
        }
    }
}
