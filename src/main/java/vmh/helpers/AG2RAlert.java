/*
 * Shows a custom modal dialog built from the alert layout: a message above a row of equal-width
 * buttons, faded in when shown and faded out before it is cancelled. The static alert helpers hop
 * onto the UI thread and build a dialog with a single OK button, while Builder lets callers add
 * any number of buttons. Builder calls go addButton first and show after; hide depends on the
 * dialog field that show sets. Each button click runs its callback and then hide.
 */
package vmh.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import vmh.MainActivity;

public class AG2RAlert {
    /**
     * Resolves the string resource through the activity, then delegates to the String overload.
     */
    public static void alert(final Activity activity, int text) {
        alert(activity, activity.getString(text));
    }

    public static void alert(final Activity activity, final String text) {
        // Posted with runOnUiThread so callers on a background thread can still inflate and show
        // views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has no callback, so a click only fades out and cancels the dialog.
                new Builder(activity, text).addButton("OK", null, false).show();
            }
        });
    }

    /**
     * Keeps the inflated view and the dialog between calls, so one Builder backs exactly one
     * dialog.
     */
    public static class Builder {
        private Activity activity;
        private View rootView;
        private LinearLayout buttonsContainer;
        private Dialog dialog;

        public Builder(Activity activity, String text) {
            this.activity = activity;
            // Inflated without a parent; the dialog becomes its parent later, in show, through
            // setContentView.
            rootView = LayoutInflater.from(activity).inflate(R.layout.alert, null);
            TextView view = rootView.findViewById(R.id.message);
            view.setText(text);
            buttonsContainer = rootView.findViewById(R.id.buttons);
        }

        public Builder addButton(String text, final Runnable onClick, boolean tint) {
            Button button = new Button(activity);
            button.setText(text);
            button.setShadowLayer(0, 0, 0, 0);
            button.setBackgroundResource(R.drawable.votebutton);
            button.setTypeface(MainActivity.BOLD);
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and later, clearing the state list animator removes the default
                // pressed-state animation of the button.
                button.setStateListAnimator(null);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs before hide, so it executes at once even though the dialog
                    // only closes after the 200 ms fade.
                    if (onClick != null)
                        onClick.run();
                    hide();
                }
            });
            if (tint) {
                button.setTextColor(ContextCompat.getColor(activity, R.color.tint));
            }
            // Width 0 with weight 1 splits the row evenly between buttons; with three buttons,
            // each takes a third.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(5, 5, 5, 5);
            buttonsContainer.addView(button, layoutParams);
            return this;
        }

        public Dialog show() {
            // Theme_Light, no title and a transparent window background together leave only the
            // inflated layout visible.
            dialog = new Dialog(activity, android.R.style.Theme_Light);
            dialog.setCancelable(true);
            // The back key cancels the dialog but a touch outside does not, so it normally closes
            // through a button and hide.
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(rootView);

            // The fade-in starts once the window is actually shown, so it can be seen; fillAfter
            // holds full opacity afterwards.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    rootView.startAnimation(animation);
                }
            });

            dialog.show();

            return dialog;
        }

        /**
         * Fades the content out over 200 ms and cancels the dialog only when the animation ends;
         * clearing the field makes any later end callback do nothing.
         */
        public void hide() {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(200);
            // fillAfter keeps the view transparent until the cancel, so it does not flash back to
            // full opacity first.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rootView.startAnimation(animation);
        }
    }
}
