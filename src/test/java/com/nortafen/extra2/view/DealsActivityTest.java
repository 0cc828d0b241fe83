package com.nortafen.extra2.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bradeza.deals.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealsActivityTest {

	@Test
	public void launchShowsLatestTab() {
		DealsActivity activity = Robolectric.buildActivity(DealsActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LatestOn_ImageView).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Latest_Cell_LinearLayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.NearbyOn_ImageView).getVisibility());
	}
}
