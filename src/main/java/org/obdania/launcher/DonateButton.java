/*
 * Builds a tappable donation badge with a hint label under it and appends both to a caller's
 * vertical layout, and opens the donation page in a browser when tapped. The game screen also
 * calls open when its native side asks for a donation.
 */
package org.obdania.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class DonateButton {
    static final String URL = "https://www.donationalerts.com/r/exampledev";

    /**
     * Limits the view intent to browsable handlers; if no app can take it, a short toast in the
     * current language is shown instead of the exception escaping.
     */
    static void open(Activity a) {
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch(ActivityNotFoundException e) { Toast.makeText(a,Language.english()?"No browser found":"Браузер не найден",Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Adds the badge and hint as one centred column, aligned to the end of root, with margins
     * scaled by screen density (16 dp above, 10 dp below).
     */
    static void add(Activity a, LinearLayout root) {
        float d=a.getResources().getDisplayMetrics().density;
        LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER);
        // WRAP_CONTENT makes the column only as wide as the 240 dp badge it holds.
        LinearLayout.LayoutParams boxParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.gravity=android.view.Gravity.END; boxParams.topMargin=(int)(16*d); boxParams.bottomMargin=(int)(10*d);
        FrameLayout badge=new FrameLayout(a); badge.setClickable(true); badge.setFocusable(true);
        badge.setContentDescription("DONATE — "+(Language.english()?"Support the project":"Поддержать проект"));
        ImageView image=new ImageView(a);
        // The drawable is looked up by name at run time rather than through a generated resource
        // id.
        int res=a.getResources().getIdentifier("donate_badge","drawable",a.getPackageName());
        image.setImageResource(res); image.setScaleType(ImageView.ScaleType.FIT_XY);
        badge.addView(image,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text=new TextView(a); text.setText("DONATE"); text.setTextColor(0xffffffff);
        text.setTextSize(26); text.setGravity(android.view.Gravity.CENTER);
        // The label fills the height but is only 156 dp wide, pinned right with a 16 dp inset, so
        // it covers the right part of the badge image, which FIT_XY stretches over the whole
        // frame.
        FrameLayout.LayoutParams textParams=new FrameLayout.LayoutParams((int)(156*d),ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.Gravity.RIGHT); textParams.rightMargin=(int)(16*d);
        badge.addView(text,textParams);
        badge.setOnTouchListener((v,e)->{
            // DOWN dims to 0.65 and UP or CANCEL restores 1; any other action yields the -1
            // sentinel, so MOVE events leave alpha unchanged.
            float alpha=e.getActionMasked()==MotionEvent.ACTION_DOWN ? .65f
                    : (e.getActionMasked()==MotionEvent.ACTION_UP || e.getActionMasked()==MotionEvent.ACTION_CANCEL)
                    ? 1f : -1f;
            if(alpha>=0) v.setAlpha(alpha);
            // Returning false leaves the event unconsumed, so the click listener below still
            // fires.
            return false;
        });
        // Focus gained from a keyboard or controller shows a milder 0.8 dim.
        badge.setOnFocusChangeListener((v,focus)->v.setAlpha(focus?.8f:1f));
        badge.setOnClickListener(v->{ v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); open(a); });
        box.addView(badge,new LinearLayout.LayoutParams((int)(240*d),(int)(74*d)));
        TextView hint=new TextView(a); hint.setText(Language.english()?"Support the project":"Поддержать проект");
        hint.setTextColor(0xffd9c8ae); hint.setTextSize(13); hint.setGravity(android.view.Gravity.CENTER);
        box.addView(hint); root.addView(box,boxParams);
    }
}
