/*
 * Abstract base activity that builds a shared page in code: an animated background behind a
 * vertical column with a back link, a title, a description and an optional gradient button.
 * Subclasses supply the title and description, and can return a button label from primaryAction
 * and handle taps in onPrimaryAction. The hooks run inside this onCreate, so they are called
 * before a subclass's onCreate code that follows super.onCreate, and cannot rely on fields set
 * there.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class FusionSectionScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF030719);
        // The background is added first so it stays beneath the page column.
        root.addView(new FusionAnimatedBackground(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(55), dp(24), dp(24));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView back = new TextView(this);
        back.setText("‹  Dashboard");
        back.setTextSize(17);
        back.setTextColor(0xFF56DFFF);
        back.setPadding(0, 0, 0, dp(30));
        // The back link just finishes this activity.
        back.setOnClickListener(v -> finish());
        page.addView(back);
        TextView title = new TextView(this);
        title.setText(screenTitle());
        title.setTextSize(29);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        page.addView(title);
        TextView description = new TextView(this);
        description.setText(screenDescription());
        description.setTextSize(15);
        description.setTextColor(0xFFC0C7E4);
        description.setPadding(0, dp(12), 0, dp(25));
        page.addView(description);
        // A null label means the screen gets no button at all.
        String action = primaryAction();
        if (action != null) {
            Button button = new Button(this);
            button.setText(action);
            button.setTextColor(Color.WHITE);
            button.setAllCaps(false);
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF075AA0, 0xFF7432B8});
            fill.setCornerRadius(dp(16));
            button.setBackground(fill);
            page.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
            button.setOnClickListener(v -> onPrimaryAction());
        }
        setContentView(root);
    }

    protected String primaryAction() { return null; }
    protected void onPrimaryAction() {}
    protected abstract String screenTitle();
    protected abstract String screenDescription();
    /**
     * Converts dp to pixels with rounding; 54 dp at density 2.625 is 141.75 + 0.5, truncated to
     * 142.
     */
    protected int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
}
