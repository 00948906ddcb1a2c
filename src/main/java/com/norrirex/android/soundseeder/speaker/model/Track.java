package com.norrirex.android.soundseeder.speaker.model;

import org.json.JSONArray;
import org.json.JSONException;

public class Track {
	
	private String title;
	private String name;
	private String address;
	private int version = 0;
	private int bufferOffset = 0;
	private TrackInfo info = new TrackInfo();

	/**
	 * Excluded from toJsonArray and from equals.
	 */
	private transient boolean enabled = true;
	
	public Track(String title) {
		this.title = title;
	}
	
	public int getBufferOffset() {
		return bufferOffset;
	}

	public void setBufferOffset(int bufferOffset) {
		this.bufferOffset = bufferOffset;
	}

	public String getTitle() {
		return title;
	}
	
	public String getName() {
		return (name != null) ? name : "unknown"; //$NON-NLS-1$
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public TrackInfo getInfo() {
		return info;
	}
	
	public void setInfo(TrackInfo info) {
		this.info = info;
	}
	
	/**
	 * Element order title, name, address, version must match the indexes fromJsonArray reads.
	 */
	public JSONArray toJsonArray() {
		JSONArray ar = new JSONArray();
		ar.put(title);
		ar.put(name);
		ar.put(address);
		ar.put(version);
		return ar;
	}
	
	/**
	 * Null if index 0 is missing; a later failure returns a partly filled track because the
	 * exception is swallowed. Without index 3, version defaults to 20.
	 */
	public static Track fromJsonArray(JSONArray json) {
		Track track = null;
		try {
			track = new Track(json.getString(0));
			track.setName(json.isNull(1) ? null : json.getString(1));
			track.setAddress(json.isNull(2) ? null : json.getString(2));
			if (json.length() > 3) {
				track.setVersion(json.getInt(3));
			} else {
				track.setVersion(20);
			}
		
		} catch ( JSONException ignore) {
		}
		return track;
	}

	/**
	 * Tracks are equal when title and address match; name, version and info are ignored.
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
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		return true;
	}

	/**
	 * Built from title and address, as equals is.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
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
