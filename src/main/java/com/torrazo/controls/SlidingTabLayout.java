package com.torrazo.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.TabHandler;

import java.util.ArrayList;

/**
 * The tab strip of a {@link MgTabControl}: one tab per page of its view pager, titled after the
 * layer the page shows. Touching a tab shows its page; a page the user selects is reported to
 * the tab control as the selection of its layer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Colors of the tab strip. */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getTabBackgroundColor(int position);
	}

	private final TabStrip strip;
	private ViewPager viewPager;
	private MgTabControl tabControl;
	private TabColorizer colorizer;
	private Integer foregroundColor;
	private String[] titles = new String[0];

	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populateTabs();
		}
	};

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		strip = new TabStrip(context);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setMgTabControl(MgTabControl tabControl) {
		this.tabControl = tabControl;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		strip.invalidate();
	}

	public void setTabsForegroundColor(int color) {
		foregroundColor = color;
		for (int i = 0; i < strip.getChildCount(); i++)
			((TextView) strip.getChildAt(i)).setTextColor(color);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		pager.getAdapter().registerDataSetObserver(adapterObserver);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				int layer = getLayer(position);
				if (tabControl != null && layer >= 0 && layer != tabControl.getMagicSelectedIndex()) {
					tabControl.setMagicSelectedIndex(layer);
					TabHandler.getInstance().handleEvent(EventType.SELECTED_INDEX_CHANGED, tabControl, null);
				}
			}
		});
		populateTabs();
	}

	/**
	 * Titles the tabs: the tab of each page shows the title of the layer the page holds.
	 * 
	 * @param tabOrder the titles of the layers
	 */
	public void applyTabOrder(String[] tabOrder) {
		titles = tabOrder;
		populateTabs();
	}

	/** @return the layer (0 based) shown by the page at the position, -1 when unknown */
	int getLayer(int position) {
		ArrayList<String> labels = tabControl != null ? tabControl.getTabPageAdapter().getTabLabels() : null;
		if (labels == null || position < 0 || position >= labels.size())
			return position;
		try {
			return Integer.parseInt(labels.get(position)) - 1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void populateTabs() {
		strip.removeAllViews();
		PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
		int count = adapter != null ? adapter.getCount() : 0;
		ImageList images = tabControl != null ? tabControl.getImageList() : null;
		int[] imageIndexes = tabControl != null ? tabControl.getImageListIndexes() : null;
		for (int i = 0; i < count; i++) {
			final int position = i;
			int layer = getLayer(i);
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			int padding = ImageUtils.dpToPx(12);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(layer >= 0 && layer < titles.length ? titles[layer] : "");
			if (foregroundColor != null)
				tab.setTextColor(foregroundColor);
			int imageIndex = imageIndexes != null && layer >= 0 && layer < imageIndexes.length ? imageIndexes[layer] : layer;
			if (images != null && imageIndex >= 0 && imageIndex < images.size()) {
				Drawable image = images.get(imageIndex);
				tab.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		if (viewPager != null)
			selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		strip.selected = position;
		strip.invalidate();
		View tab = strip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	/** The row of tabs; it paints the background and the indicator of the selected tab. */
	private class TabStrip extends LinearLayout {
		int selected;
		private final Paint paint = new Paint();
		private final int indicatorHeight = ImageUtils.dpToPx(3);

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(selected);
			if (tab == null)
				return;
			if (colorizer != null) {
				paint.setColor(colorizer.getTabBackgroundColor(selected));
				canvas.drawRect(tab.getLeft(), 0, tab.getRight(), getHeight(), paint);
			}
			paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selected)
					: foregroundColor != null ? foregroundColor : Color.DKGRAY);
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), paint);
		}
	}
}
