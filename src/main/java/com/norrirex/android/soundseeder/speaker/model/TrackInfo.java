/*
 * Public-field metadata for one track, with a minutes:seconds length formatter and an
 * artist-and-title label. equals and hashCode compare all seven metadata fields and ignore the
 * scratch buffer.
 */
package com.norrirex.android.soundseeder.speaker.model;

public class TrackInfo {

	public String title;
	public String album;
	public String artist;
	/**
	 * Milliseconds; -1 marks an unknown length, which formats as an empty string.
	 */
	public Long length = -1L;
	public String genre;
	public Long albumId;
	public Long songId;
    /**
     * Scratch builder shared by every getFormattedLength call on this instance and cleared before
     * each use.
     */
    final StringBuilder buffer = new StringBuilder(8);
    
	public String getFormattedLength() {
		if (length == null) {
			// The null is replaced in the field itself, so equals and hashCode change after the
			// first format call.
			length = -1L;
		}
		
		if (length == -1L) {
			return ""; //$NON-NLS-1$
		} else {
		    // Example: 754000 ms is 754 s, giving 12 min 34 s and "12:34". Minutes wrap at 60, so
		    // 3723000 ms prints "2:03" and the hour is lost.
		    int seconds = (int) (length / 1000);
		    int minutes = seconds / 60;
		    minutes %= 60;
		    seconds %= 60;

		    buffer.setLength(0);
		    
		    buffer.append(minutes).append(":"); //$NON-NLS-1$
		    // Pads one-digit seconds, so 65000 ms prints "1:05".
		    if (seconds < 10) {
		    	buffer.append(0);
		    }
		    buffer.append(seconds);
		    return buffer.toString();
		}
	}
	
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		// An artist of "<unknown>" is treated like null and left out; a real artist with a null
		// title leaves a trailing " - ".
		if (!"<unknown>".equals(artist) && artist != null) { //$NON-NLS-1$
			sb.append(artist).append(" - "); //$NON-NLS-1$
		}
		if (title != null) {
			sb.append(title);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((albumId == null) ? 0 : albumId.hashCode());
		result = prime * result + ((album == null) ? 0 : album.hashCode());
		result = prime * result + ((artist == null) ? 0 : artist.hashCode());
		result = prime * result + ((length == null) ? 0 : length.hashCode());
		result = prime * result + ((genre == null) ? 0 : genre.hashCode());
		result = prime * result + ((songId == null) ? 0 : songId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrackInfo other = (TrackInfo) obj;
		if (albumId == null) {
			if (other.albumId != null)
				return false;
		} else if (!albumId.equals(other.albumId))
			return false;
		if (album == null) {
			if (other.album != null)
				return false;
		} else if (!album.equals(other.album))
			return false;
		if (artist == null) {
			if (other.artist != null)
				return false;
		} else if (!artist.equals(other.artist))
			return false;
		if (length == null) {
			if (other.length != null)
				return false;
		} else if (!length.equals(other.length))
			return false;
		if (genre == null) {
			if (other.genre != null)
				return false;
		} else if (!genre.equals(other.genre))
			return false;
		if (songId == null) {
			if (other.songId != null)
				return false;
		} else if (!songId.equals(other.songId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
	
}
