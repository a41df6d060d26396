/*
 * Base pager adapter that builds each page's fragment and tab title on first request and caches
 * them per position. Subclasses supply pages through createFragment. They must fill titleTextIds,
 * and optionally pageIconIds and spannedIconIds, before titles are asked for, and each array needs
 * at least pageCount entries. A title can show an icon drawn in place of a leading space.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

public abstract class TabPagerAdapter extends FragmentPagerAdapter {

    private static final int DEFAULT_PAGE_COUNT = 3;

    public int[]  titleTextIds;
    public int[]  pageIconIds;

    /**
     * Icons for getSpannedTitle. Unlike pageIconIds, which may stay null, this array must be set
     * before that method is called.
     */
    public int[]  spannedIconIds ;

    int                 pageCount;
    Context             context;
    Fragment[]          fragmentCache;
    CharSequence[]      titleCache ;
    CharSequence[]      spannedTitleCache ;

    public TabPagerAdapter(FragmentManager fm, Context context, int pageCount) {
        super(fm);
        this.context = context;
        this.pageCount = pageCount;
        // All three caches have pageCount entries, so positions must lie in 0 to pageCount - 1.
        this.titleCache = new CharSequence[pageCount];
        this.spannedTitleCache = new CharSequence[pageCount];
        this.fragmentCache = new Fragment[pageCount];
    }

    public TabPagerAdapter(FragmentManager fm, Context context) {
        this(fm, context, DEFAULT_PAGE_COUNT);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // createFragment runs at most once per position for this adapter, and later calls return
        // the same instance.
        if(this.fragmentCache[position] == null){
            this.fragmentCache[position] = this.createFragment(position);
        }
        return this.fragmentCache[position];
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // The first result is cached, so changing the id arrays afterwards does not change a title
        // already built.
        if(this.titleCache[i] == null){
            if(this.pageIconIds != null){
                Drawable d = ContextCompat.getDrawable(context, this.pageIconIds[i]);
                // ImageSpan draws the drawable within its bounds, so the bounds are set to its
                // intrinsic size.
                d.setBounds(0,0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                SpannableString spannable = new SpannableString(" " + context.getString(this.titleTextIds[i]));
                // 用图标替换标题开头的空格
                spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.titleCache[i] = spannable;
            }else {
                this.titleCache[i] = context.getString(this.titleTextIds[i]);
            }
        }
        return this.titleCache[i];
    }

    // 根据页码生成对应的页面
    public abstract Fragment createFragment(int position);

    public CharSequence getSpannedTitle(int i){
        if(this.spannedTitleCache[i] == null){
            Drawable d = ContextCompat.getDrawable(context, this.spannedIconIds[i]);
            d.setBounds(0,0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            SpannableString spannable = new SpannableString(" " + context.getString(this.titleTextIds[i]));
            // 用图标替换标题开头的空格
            spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.spannedTitleCache[i] = spannable;
        }
        return this.spannedTitleCache[i];
    }
}
