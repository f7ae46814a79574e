/*
 * Supplies a blank placeholder View for every TabHost tab, whatever its tag, with zero minimum
 * width and height so it asks for no space of its own.
 */
package com.torledex.shuv;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

class EmptyTabContentFactory implements TabHost.TabContentFactory {
	final Container container;
	private final Context context;

	public EmptyTabContentFactory(Container container, Context ctx) {
		this.container = container;
		this.context = ctx;
	}

	public View createTabContent(String tag) {
		View view = new View(this.context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
