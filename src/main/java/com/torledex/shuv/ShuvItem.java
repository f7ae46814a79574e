package com.torledex.shuv;

/**
 * One row of the shuv manager: a received or sent assignment of a shuv, or a header row that
 * carries only its title. id is the assignment id, recipient the sender's name (received rows
 * only), status 0 means pending and more than 0 accepted, and isAssigned marks an accepted shuv
 * kept in RangTones.
 */
class ShuvItem {
	final ShuvManagerFragment fragment;

	public String id;
	public String artist;
	public String title;
	/**
	 * Null on sent rows, so the adapter shows the artist alone.
	 */
	public String recipient;
	/**
	 * Whole seconds; the adapter shows 125 as 2:05.
	 */
	public int duration;
	public int status;
	public String shuvId;
	public boolean isAssigned;
	/**
	 * Header rows use only title; their other fields are not read by the adapter.
	 */
	public boolean isHeader;
	public String coverFileName;
	public String musicFileName;
	public int licensed;

	public ShuvItem(ShuvManagerFragment fragment, String id, String artist, String title, String recipient,
			int duration, int status, String shuvId, boolean isAssigned, boolean isHeader,
			String coverFileName, String musicFileName, int licensed) {
		this.fragment = fragment;

		this.id = id;
		this.artist = artist;
		this.title = title;
		this.recipient = recipient;
		this.duration = duration;
		this.status = status;
		this.shuvId = shuvId;
		this.isAssigned = isAssigned;
		this.isHeader = isHeader;
		this.coverFileName = coverFileName;
		this.musicFileName = musicFileName;
		this.licensed = licensed;
	}
}
