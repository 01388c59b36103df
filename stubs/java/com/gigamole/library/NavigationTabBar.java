/*
 * The library draws the bar, icons, titles and badges itself with animations. This stub instead
 * builds plain child views with fixed title, badge and inactive colours, and it moves the
 * selection without animation.
 */
package com.gigamole.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.gigamole.library.NavigationTabBar, which no registry serves: the members the
 * app calls. One tab per model (icon, title and badge; the selected tab takes the model's colour),
 * a tap switches the ViewPager, page changes move the selection and reach the page listener.
 */
public class NavigationTabBar extends LinearLayout implements ViewPager.OnPageChangeListener {
    private static final int INACTIVE_COLOR = Color.parseColor("#EEEEEE");

    private final List<Model> models = new ArrayList<>();
    private final List<View> tabs = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int index;

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> newModels) {
        models.clear();
        models.addAll(newModels);
        removeAllViews();
        tabs.clear();
        for (int i = 0; i < models.size(); i++) {
            addView(createTab(models.get(i), i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        select(index);
    }

    public void setViewPager(ViewPager pager, int position) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(position, false);
        select(position);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public float getBarHeight() {
        return getHeight();
    }

    private View createTab(Model model, final int position) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(model.icon);
        tab.addView(icon);

        TextView title = new TextView(getContext());
        title.setText(model.title);
        title.setTextColor(Color.parseColor("#212121"));
        title.setVisibility(model.title == null || model.title.isEmpty() ? GONE : VISIBLE);
        tab.addView(title);

        TextView badge = new TextView(getContext());
        badge.setText(model.badgeTitle);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.parseColor("#E53935"));
        model.badgeView = badge;
        model.updateBadge();
        tab.addView(badge);

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(position, true);
                } else {
                    select(position);
                }
            }
        });
        tabs.add(tab);
        return tab;
    }

    private void select(int position) {
        index = position;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setBackgroundColor(i == position ? models.get(i).color : INACTIVE_COLOR);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /** One tab: icon, colour, title and a badge shown while it has a title and is not hidden. */
    public static class Model {
        private final Drawable icon;
        private final int color;
        private final String title;
        private final String badgeTitle;
        private boolean badgeShowed;
        private TextView badgeView;

        Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            title = builder.title;
            badgeTitle = builder.badgeTitle;
            badgeShowed = badgeTitle != null && !badgeTitle.isEmpty();
        }

        public void hideBadge() {
            badgeShowed = false;
            updateBadge();
        }

        private void updateBadge() {
            if (badgeView != null) {
                badgeView.setVisibility(badgeShowed ? VISIBLE : GONE);
            }
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title;
            private String badgeTitle;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder badgeTitle(String badgeTitle) {
                this.badgeTitle = badgeTitle;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
