package com.norrirex.android.soundseeder.speaker.model;

import org.json.JSONArray;
import org.json.JSONException;

public class Track {
	
	private String title;
	private String artist;
	private String album;
	private int volume = 0;
	private int duration = 0;
	private TrackInfo info = new TrackInfo();

	/**
	 * Excluded from toJsonArray and from equals.
	 */
	private transient boolean enabled = true;
	
	public Track(String title) {
		this.title = title;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}
	
	public String getArtist() {
		return (artist != null) ? artist : "unknown"; //$NON-NLS-1$
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public int getVolume() {
		return volume;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public TrackInfo getInfo() {
		return info;
	}
	
	public void setInfo(TrackInfo info) {
		this.info = info;
	}
	
	/**
	 * Element order title, artist, album, volume must match the indexes fromJsonArray reads.
	 */
	public JSONArray toJsonArray() {
		JSONArray ar = new JSONArray();
		ar.put(title);
		ar.put(artist);
		ar.put(album);
		ar.put(volume);
		return ar;
	}
	
	/**
	 * Null if index 0 is missing; a later failure returns a partly filled track because the
	 * exception is swallowed. Without index 3, volume defaults to 20.
	 */
	public static Track fromJsonArray(JSONArray jsonObject) {
		Track track = null;
		try {
			track = new Track(jsonObject.getString(0));
			track.setArtist(jsonObject.isNull(1) ? null : jsonObject.getString(1));
			track.setAlbum(jsonObject.isNull(2) ? null : jsonObject.getString(2));
			if (jsonObject.length() > 3) {
				track.setVolume(jsonObject.getInt(3));
			} else {
				track.setVolume(20);
			}
		
		} catch ( JSONException ignore) {
		}
		return track;
	}

	/**
	 * Tracks are equal when title and album match; artist, volume and info are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Track other = (Track) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (album == null) {
			if (other.album != null)
				return false;
		} else if (!album.equals(other.album))
			return false;
		return true;
	}

	/**
	 * Built from title and album, as equals is.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((album == null) ? 0 : album.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
