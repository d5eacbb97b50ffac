package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows may also hold View.OnClickListener values: those are set as the
 * bound view's click listener, and every other value is bound by SimpleAdapter.
 */
public class MySimpleAdapter extends SimpleAdapter {
	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (data instanceof View.OnClickListener) {
					view.setOnClickListener((View.OnClickListener) data);
					return true;
				}
				return false;
			}
		});
	}
}
