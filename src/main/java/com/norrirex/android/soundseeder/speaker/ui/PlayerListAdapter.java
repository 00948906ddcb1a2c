/*
 * Array adapter for the select-player list that reads activity.players on every call. An empty
 * array still yields one placeholder row saying no player was found, and getView chooses between
 * that placeholder and a player row built from the array.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.model.Track;

class PlayerListAdapter extends ArrayAdapter {
	final SpeakerMainActivity activity;

	@Override
	public Object getItem(int position) {
		return getPlayer(position);
	}

    PlayerListAdapter(SpeakerMainActivity pActivity) {
    	super(pActivity, R.layout.selectplayerlist, pActivity.players);

    	this.activity = pActivity;
    }

	@Override
	public int getCount() {
		// Reports one row for an empty array so that the placeholder gets drawn. getPlayer must
		// not be called for that row, because index 0 is out of range.
		return activity.players.length == 0 ? 1 : activity.players.length;
	}

	public Track getPlayer(int position) {
		return activity.players[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row view when one is given, and inflates a new one only otherwise.
		if (null == convertView) {
			convertView = activity.getLayoutInflater().inflate(R.layout.selectplayerlist, parent, false);
		}

		TextView mainLabel = (TextView) convertView.findViewById(R.id.mainlabel);
		TextView subLabel = (TextView) convertView.findViewById(R.id.sublabel);
		ImageView icon = (ImageView) convertView.findViewById(R.id.playericon);

		if (position == 0 && activity.players.length == 0) {
			mainLabel.setText(R.string.noplayer);
			subLabel.setText(R.string.noplayer_msg);
			icon.setVisibility(View.GONE);
			convertView.setClickable(true);
		} else {
			Track item = activity.players[position];
			icon.setVisibility(View.VISIBLE);
			mainLabel.setText(item.getName());
			// players below version 33 have to be updated first
			if (item.getVersion() >= 33) {
				subLabel.setText(item.getInfo().getDisplayName());
				// Supported players get a non-clickable row. Outdated players and the placeholder
				// get a clickable one.
				convertView.setClickable(false);
			} else {
				subLabel.setText(activity.getString(R.string.please_update));
				convertView.setClickable(true);
			}
		}
		return convertView;
	}
}
