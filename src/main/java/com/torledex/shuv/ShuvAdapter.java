/*
 * Builds list rows from cached JSON, using one of two layouts chosen by the fragment's tabIndex.
 * Tab 0 uses a grid row with a banner, cover cells filled from the JSONArray at that position, a
 * subscribe button, and hidden leftover cells. Other tabs use a single list row, either a
 * drill-down entry on tabs 3, 4 and 6 or a playable track. The views of the track currently
 * playing get the stop icon and the current position, and are handed to the fragment as
 * durationView and playingButton so progress updates write into them.
 */
package com.torledex.shuv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class ShuvAdapter extends JsonArrayAdapter {
	
	final UserData fragment;
	
	ShuvAdapter(UserData fragment, JSONArray items) {
		super(items);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (fragment.tabIndex == 0) {
			// Recycled rows may come from the other layout, so a row is reused only when its id
			// matches the grid layout; otherwise a new one is inflated.
			if (row == null || row.getId() != R.id.shuvs_grid) {
				row = fragment.getActivity().getLayoutInflater().inflate(R.layout.shuvs_grid, null);
			}
			AdvancedImageView banner = (AdvancedImageView) row.findViewById(R.id.banner);
			try {
				JSONObject bannerData = UserData.cachedResults.getJSONObject("banner");
				banner.setVisibility(View.VISIBLE);
				banner.showImageAsync(bannerData.getString("image_url"));
				String targetUrl = bannerData.getString("target_url");
				banner.setOnClickListener(new BannerClickListener(this, targetUrl));	
			} catch (Exception e) {
				banner.setVisibility(View.GONE);
			}
			// On tab 0 each adapter item is itself a JSONArray holding the items for one grid row.
			JSONArray collection = (JSONArray) getItem(position);
			for (int i = 0; i < collection.length(); i++) {
				try {
					JSONObject item = collection.getJSONObject(i);
					// Cell i uses the view id at UserData.itemIds[i], so a collection longer than
					// that array fails here.
					LinearLayout grid = (LinearLayout) row.findViewById(UserData.itemIds[i]);
					grid.setVisibility(View.VISIBLE);
			        AdvancedImageView cover = (AdvancedImageView) grid.findViewById(R.id.cover);
					cover.showImageAsync(String.format("http://images.media-host.example/%s.jpg", item.getString("c_fn")));
				    cover.setOnClickListener(new CoverClickListener(this, item));
				    int duration = item.getInt("duration");
				    int seconds = duration % 60;
				    int minutes = (duration - seconds) / 60;
				    TextView durationLabel = (TextView) grid.findViewById(R.id.lblDuration);
				    durationLabel.setText(String.format("%d:%02d", minutes, seconds));
				    ImageView playButton = (ImageView) grid.findViewById(R.id.ivPlay);
				    playButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_play_feat));
				    // The tag holds the cell's index within this row, not the list position.
				    playButton.setTag(i);
				    playButton.setOnClickListener(new PlayClickListener(this, playButton, durationLabel));
				    // A cell counts as playing only if its id matches the current track and the
				    // track was started from this same tab, so the same item shown in another tab
				    // is not marked.
				    if (fragment.currentTrack != null && fragment.playingTab == fragment.tabIndex && fragment.currentTrack.getString("id").equals(item.getString("id"))) {
				    	fragment.durationView = durationLabel;
				    	fragment.playingButton = playButton;
				    	playButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_stop_feat));
						// This relies on the player being non-null whenever currentTrack is set
						// for this tab.
						int currentPosition = fragment.player.getCurrentPosition() / 1000;
						int currentSeconds = currentPosition % 60;
					    int currentMinutes = (currentPosition - currentSeconds) / 60;
						durationLabel.setText(String.format("%d:%02d", currentMinutes, currentSeconds));
				    } else {
				    	// A recycled label that was the fragment's durationView but now shows
				    	// another item is released, so progress updates stop writing the old time
				    	// into it.
				    	if (durationLabel == fragment.durationView) {
				    		fragment.durationView = null;
				    	}
				    }
				    TextView artist = (TextView) grid.findViewById(R.id.lblArtist);
				    artist.setText(item.getString("artist"));
				    TextView title = (TextView) grid.findViewById(R.id.lblTitle);
				    title.setText(item.getString("title"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			Button subscribeButton = (Button) row.findViewById(R.id.btnSubscribe);
			subscribeButton.setOnClickListener(new SubscribeClickListener(this));
			try {
				// The subscribe button shows only when checkSubscription(true) is false and the
				// tab-4 cached array does not have exactly one entry. A missing tab-4 array
				// throws, and the exception is rethrown unchecked.
				if (!((Container) fragment.getActivity()).checkSubscription(true) && UserData.cachedResults.getJSONArray(UserData.tabKeys[4]).length() != 1) {
					subscribeButton.setVisibility(View.VISIBLE);
				} else {
					subscribeButton.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			boolean remove = false;
			// Leftover cells up to 12 are hidden. With 4 items, cells 4 and 5 become INVISIBLE,
			// which keeps the partial row's spacing; cell 6 starts a new row of three, so cells 6
			// to 11 become GONE. With 3 items, every leftover cell is GONE.
			for (int i = collection.length(); i < 12; i++) {
				LinearLayout grid = (LinearLayout) row.findViewById(UserData.itemIds[i]);
				if (i % 3 == 0) {
					remove = true;
				}
				if (remove) {
					grid.setVisibility(View.GONE);
				} else {
					grid.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// As above, a recycled row is reused only if it is a list row.
			if (row == null || row.getId() != R.id.shuvs_list) {
				row = fragment.getActivity().getLayoutInflater().inflate(R.layout.shuvs_list, null);
			}
			row.setBackgroundColor(fragment.getResources().getColor(R.color.white));
		    try {
		    	TextView durationLabel = (TextView) row.findViewById(R.id.lblDuration);
		    	ImageView iconView = (ImageView) row.findViewById(R.id.ivIcon);
		    	ImageView playButton = (ImageView) row.findViewById(R.id.ivPlay);
		    	AdvancedImageView cover = (AdvancedImageView) row.findViewById(R.id.cover);
		    	TextView artist = (TextView) row.findViewById(R.id.lblArtist);
		    	TextView title = (TextView) row.findViewById(R.id.lblTitle);
		    	ImageView disclosure = (ImageView) row.findViewById(R.id.ivDisclosure);
		    	iconView.setVisibility(View.GONE);
		    	// Tabs 3, 4 and 6 show drill-down entries with a title and a disclosure arrow; the
		    	// cover stays INVISIBLE, keeping its space, until an item is shown.
		    	if (fragment.tabIndex == 3 || fragment.tabIndex == 4 || fragment.tabIndex == 6) {
		    		disclosure.setVisibility(View.VISIBLE);
			    	playButton.setVisibility(View.GONE);
			    	durationLabel.setVisibility(View.GONE);
			    	artist.setVisibility(View.GONE);
			    	cover.setVisibility(View.INVISIBLE);
			    	// On tabs 3 and 4, position 0 shows the "all" label instead of reading its
			    	// item; tab 6 has no such entry.
			    	if (position == 0 && fragment.tabIndex != 6) {
			    		title.setText(fragment.getString(R.string.all));
			    	} else {
				    	JSONObject item = (JSONObject) getItem(position);
				    	// Tab 4 titles rows by genre, while tabs 3 and 6 title them by artist.
				    	title.setText(item.getString((fragment.tabIndex == 4 ? "genre" : "artist")));
						cover.showImageDelayed(String.format("http://images.media-host.example/%s.jpg", item.getString("c_fn")));
				    	cover.setVisibility(View.VISIBLE);
			    	}
		    	} else {
		    		disclosure.setVisibility(View.GONE);
			    	playButton.setVisibility(View.VISIBLE);
			    	durationLabel.setVisibility(View.VISIBLE);
			    	artist.setVisibility(View.VISIBLE);
			    	cover.setVisibility(View.VISIBLE);
			    	JSONObject item = (JSONObject) getItem(position);
			    	int duration = item.getInt("duration");
			    	int seconds = duration % 60;
				    int minutes = (duration - seconds) / 60;
			    	durationLabel.setText(String.format("%d:%02d", minutes, seconds));
				    playButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_play_feat));
				    // Here the tag is the list position, whereas grid cells use their index within
				    // the row.
				    playButton.setTag(position);
				    playButton.setOnClickListener(new ListPlayClickListener(this, playButton, durationLabel));
					cover.showImageDelayed(String.format("http://images.media-host.example/%s.jpg", item.getString("c_fn")));
					// Uses the same playing-track match as the grid: the id must be equal and
					// playingTab must be the current tab.
					if (fragment.currentTrack != null && fragment.playingTab == fragment.tabIndex && fragment.currentTrack.getString("id").equals(item.getString("id"))) {
						fragment.durationView = durationLabel;
				    	fragment.playingButton = playButton;
				    	playButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_stop_feat));
						int currentPosition = fragment.player.getCurrentPosition() / 1000;
						int currentSeconds = currentPosition % 60;
					    int currentMinutes = (currentPosition - currentSeconds) / 60;
						durationLabel.setText(String.format("%d:%02d", currentMinutes, currentSeconds));
				    } else {
				    	if (durationLabel == fragment.durationView) {
				    		fragment.durationView = null;
				    	}
				    }
					artist.setText(item.getString("artist"));
					title.setText(item.getString("title"));
		    	}
		    } catch (Exception e) {
		    	// Any missing JSON field in a row is rethrown as an unchecked exception.
		    	throw new RuntimeException(e);
		    }
		}
	    return row;
	}

}
