/*
 * Hosts a drawer-based screen in which each menu entry replaces one content container with a new
 * RootFragment wrapping the chosen screen class. Startup loads three shared fonts, wires the
 * drawer scrim and close-button fading, opens the home screen, then handles any notification
 * action in the launching intent, asks for cookie consent when it has expired, registers for push
 * and reports the launch to AppRater. Later intents reach the same checkActions through
 * onNewIntent, and that dispatch needs a root already opened. Activity and permission results are
 * forwarded to the static callerFragment, and back presses pop fragments before a two-press exit.
 */
package vmh;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;
import helpers.VMHCookies;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.RootFragment;
import vmh.fragment.general.VMHFragment;
import vmh.fragment.general.WebFragment;
import vmh.fragment.numbers.AllNumbersFragment;
import vmh.fragment.numbers.ListNodeFragment;
import vmh.fragment.numbers.NumbersFragment;
import vmh.fragment.numbers.VoteFragment;
import vmh.fragment.social.TwitterFragment;
import vmh.fragment.user.HistoryContainerFragment;
import vmh.fragment.user.MoreInfoActivity;
import vmh.fragment.user.NoteFragment;
import vmh.fragment.user.ParamFragment;
import vmh.helpers.AppRater;
import vmh.helpers.Navigation;
import vmh.helpers.Notif;
import vmh.models.Node;
import vmh.models.VMHNumber;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared typefaces, reloaded on every onCreate; they stay null until the first activity is
     * created.
     */
    public static Typeface MEDIUM;
    public static Typeface BOOK;
    public static Typeface BOLD;

    /**
     * Armed by the first back press with an empty stack and cleared by a Timer thread 3000 ms
     * later.
     */
    private boolean firstBackPressed = false;
    /**
     * Replaced on each openFragment call; checkActions and onBackPressed read it.
     */
    private RootFragment rootFragment;
    private ImageButton mCloseButton;


    /**
     * Receives the forwarded activity and permission results; when null, only the Facebook session
     * sees activity results and permission results are dropped.
     */
    public static VMHFragment callerFragment;

    /**
     * Non-null exactly while the consent dialog is showing, which keeps checkCookies from stacking
     * a second one.
     */
    private Dialog cookiesDialog;

    private DrawerLayout mDrawerLayout;

    /**
     * Values of the intent's "type" extra; the default -1 used when it is missing matches neither.
     */
    public static final int ACTION_VOTE = 1;
    public static final int ACTION_CAMPAIGN = 2;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkActions(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are not restored after a recreation: home(null) below always builds a new
        // RootFragment, and restored ones would sit beside it with their children.
        super.onCreate(null);

        MEDIUM = getResources().getFont(R.font.gotham_medium);
        BOOK = getResources().getFont(R.font.gotham_book);
        BOLD = getResources().getFont(R.font.gotham_bold);

        setContentView(R.layout.activity_main);

        TextView title = findViewById(R.id.title_main);
        title.setText(R.string.app_name);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The mask keeps the colour's RGB and caps alpha at 0xee: an opaque 0xFF333333 becomes
        // 0xEE333333.
        mDrawerLayout.setScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.textcolor) & 0xeeffffff);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 when closed to 1 when open, so the button fades in as
                // the drawer opens.
                mCloseButton.setAlpha(slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Visible while dragging, settling or open; it is gone only once the drawer rests
                // closed.
                mCloseButton.setVisibility(newState == DrawerLayout.STATE_IDLE && !mDrawerLayout.isDrawerOpen(Gravity.START) ? View.GONE : View.VISIBLE);
            }
        });

        mCloseButton = findViewById(R.id.closeBtn);
        // checkActions returns early without a root and inner fragment, so the home screen must be
        // opened before it runs.
        home(null);

        checkActions(getIntent());

        checkCookies();

        // Registers for push when no registration id is stored for this version.
        Notif notif = new Notif(getString(R.string.gcm_id), this);
        if (notif.checkPlayServices(this) && notif.getRegistrationId(this).isEmpty())
            notif.registerInBackground();

        AppRater.app_launched(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) Utils.app).start();
    }

    @Override
    protected void onDestroy() {
        // A new activity asks again in onCreate, as no choice was stored.
        hideCookiesAlert();
        super.onDestroy();
    }

    public void checkCookies() {
        if (cookiesDialog != null) {
            return;
        }

        if (!VMHCookies.isCookiesExpired()) {
            return;
        }

        // A full-screen light theme with a transparent window, so the bottom-aligned panel set up
        // below shows over the activity.
        cookiesDialog = new Dialog(this, android.R.style.Theme_Light);
        cookiesDialog.setCancelable(false);
        cookiesDialog.setCanceledOnTouchOutside(false);
        cookiesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (cookiesDialog.getWindow() != null) {
            cookiesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.cookies_confirm, null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        viewGroup.setLayoutParams(lp);

        Button readButton = viewGroup.findViewById(R.id.read);
        readButton.setPaintFlags(readButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // This button dismisses without storing any choice, so the dialog comes back the next time
        // checkCookies finds the cookies expired.
        viewGroup.findViewById(R.id.read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MoreInfoActivity.class));
                hideCookiesAlert();
            }
        });

        viewGroup.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both choices store the cookie and ad flags together and call renewCookies before
                // dismissing; refusing also calls API.refuseCookies.
                VMHCookies.activateCookies(true);
                VMHCookies.activateAds(true);
                VMHCookies.renewCookies();
                hideCookiesAlert();
            }
        });

        viewGroup.findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VMHCookies.activateCookies(false);
                VMHCookies.activateAds(false);
                VMHCookies.renewCookies();
                API.refuseCookies();
                hideCookiesAlert();
            }
        });


        cookiesDialog.setContentView(viewGroup);
        cookiesDialog.show();
    }

    /**
     * Nulling the field lets checkCookies build a new dialog later; calling it with no dialog does
     * nothing.
     */
    private void hideCookiesAlert() {
        if (cookiesDialog != null) {
            cookiesDialog.dismiss();
            cookiesDialog = null;
        }
    }

    private void checkActions(Intent intent) {
        if (rootFragment == null || rootFragment.fragment == null) {
            return;
        }

        // For example, type 1 with number_id 7 opens VoteFragment for 7; a missing number_id
        // passes -1.
        int type = intent.getIntExtra("type", -1);

        if (type == ACTION_VOTE) {
            int numberId = intent.getIntExtra("number_id", -1);
            rootFragment.fragment.openFragment(VoteFragment.newInstance(numberId));

        } else if (type == ACTION_CAMPAIGN) {
            JSONObject payload;
            try {
                // A payload that does not parse opens nothing.
                payload = new JSONObject(intent.getStringExtra("payload"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // optString returns "" for missing keys, so the switch below never sees null. Unknown
            // display types or destinations open nothing, and so does a missing or non-numeric
            // action_id for a number or node (optInt gives 0).
            String destination = payload.optString("action_destination");
            String action = payload.optString("action_id");

            VMHFragment fragment = null;

            // A "WebView" display type shows the payload's title and message; "Alert" picks a
            // screen from action_destination.
            if (payload.optString("display_type").equals("WebView")) {
                fragment = WebFragment.newInstance(payload.optString("title"), payload.optString("message"));

            } else if (payload.optString("display_type").equals("Alert")) {
                switch (destination) {
                    case "Number": {
                        // Navigation.nextFrag chooses the screen for the number; only numbers that
                        // getNumber finds are opened.
                        VMHNumber number = VMHNumber.getNumber(payload.optInt("action_id"));
                        if (number != null) {
                            fragment = Navigation.nextFrag(number);
                        }
                        break;
                    }
                    case "Node": {
                        // For example, destination "Node" with action_id 12 opens
                        // ListNodeFragment(12) only when Node.getNode(12) returns a node.
                        if (Node.getNode(payload.optInt("action_id")) != null) {
                            fragment = ListNodeFragment.newInstance(payload.optInt("action_id"));
                        }
                        break;
                    }
                    case "WebView":
                        // Here the action_id string is passed where the WebView branch above
                        // passes the message.
                        fragment = WebFragment.newInstance(payload.optString("title"), action);
                        break;
                }
            }

            if (fragment != null) {
                rootFragment.fragment.openFragment(fragment);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates to the static version, which takes the activity as a parameter.
        onActivityResult(this, requestCode, resultCode, data);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Any exception from the session call is swallowed so the result still reaches
            // callerFragment.
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
        catch (Exception ignored) {

        }
        if(callerFragment != null) {
            callerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(callerFragment != null) {
            callerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the manager that holds the root; openFragment never adds to the back stack, so
        // entries here come from screens pushed later.
        FragmentManager fm = rootFragment.getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            if (firstBackPressed) {
                super.onBackPressed();
            } else {
                firstBackPressed = true;
                // A new Timer is created on each first press, and its task clears the flag off the
                // main thread after 3000 ms.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        firstBackPressed = false;
                    }
                }, 3000);
                Toast.makeText(this, "Appuyez encore une fois pour quitter", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The View parameter is unused; the signature matches the form Android requires for layout
     * onClick handlers.
     */
    public void openMenu(View view) {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    public void closeMenu(View view) {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Like the other menu entries, this discards the back stack and builds a fresh screen through
     * openFragment.
     */
    public void home(View view) {
        openFragment(NumbersFragment.class.getName(), null);
    }

    public void history(View view) {
        openFragment(HistoryContainerFragment.class.getName(), null);
    }

    public void settings(View view) {
        openFragment(ParamFragment.class.getName(), null);
    }

    public void allNumbers(View view){
        openFragment(AllNumbersFragment.class.getName(), null);
    }


    public void legal(View view) {
        // The "url" and "num" arguments are handed through RootFragment to the TwitterFragment it
        // wraps.
        Bundle bundle = new Bundle();
        bundle.putString("url", "Legal");
        bundle.putString("num", getString(R.string.legal));
        openFragment(TwitterFragment.class.getName(), bundle);
    }

    //Shows the rating bar; more than 3 stars opens the store page, otherwise the feedback screen
    public void rateApp(View view) {

        final Button ratingButton = findViewById(R.id.ratingButton);
        final RatingBar ratingBar = findViewById(R.id.ratingBar);

        ratingButton.setVisibility(View.GONE);
        ratingBar.setVisibility(View.VISIBLE);
        // Each call sets a new listener on the same bar, replacing the previous one.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates: 3.5 stars becomes 3 and opens NoteFragment, while 4 stars
                // opens the store page.
                int nbStars = (int)rating;
                Utils.setSetting("noteAppli",String.valueOf(nbStars));
                if(nbStars > 3) {
                    try {
                        // With no app able to open the market link the exception is ignored,
                        // nothing opens, and the button and bar are still swapped back.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.app.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {
                    openFragment(NoteFragment.class.getName(), null);
                }

                ratingButton.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);

            }
        });

    }

    private void slide(final View view, boolean slideIn, boolean slideRight) {
        if (slideIn) {
            view.setVisibility(View.VISIBLE);
        }
        Animation animation;

        // Slide In
        if (slideIn) {
            // RELATIVE_TO_SELF with ±1 means one full view width: sliding in with slideRight
            // starts a width to the left and ends at 0.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, slideRight ? -1 : 1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        } else { // Slide out
            // Sliding out moves from 0 to one width right (slideRight) or left.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, slideRight ? 1 : -1,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        }

        animation.setDuration(500);
        // fillAfter holds the end position; for a slide-out the listener then sets GONE so the
        // view also stops taking space.
        animation.setFillAfter(true);
        if (!slideIn) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // Cancels any running slide so the new one starts from its own start offset.
        view.clearAnimation();
        view.startAnimation(animation);
    }


    /**
     * Each call empties the back stack, builds a new RootFragment and replaces the container,
     * tagged with the class name. Nothing is added to the back stack here.
     */
    private void openFragment(String fragmentClass, Bundle args){
        rootFragment = RootFragment.newInstance(fragmentClass, args);

        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues a pop and the count does not change inside the loop, so it
        // queues one pop per entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        // Insert or replace the root container
        transaction.replace(R.id.root_content, rootFragment, fragmentClass);
        transaction.commit();
        // Runs the queued pops and the replace at once, so the new root is attached when this
        // method returns.
        fm.executePendingTransactions();


        // Close the drawer
        mDrawerLayout.closeDrawer(Gravity.START);
    }
}
