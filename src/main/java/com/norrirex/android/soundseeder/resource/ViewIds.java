package com.norrirex.android.soundseeder.resource;

/**
 * View id constants held as fixed integers. Each value stands alone, so editing one shifts no
 * other, unlike the offset-derived ids in DrawableIds and StringIds.
 */
public final class ViewIds
{
	public static final int none = 2131558414;
	
	public static final int seek_bar = 2131558510;

	public static final int seek_bar_apply = 2131558509;

	public static final int text_dialog_message = 2131558507;

	public static final int text_progress = 2131558508;
	
	public static final int fling = 2131558425;
	public static final int slide = 2131558426;

	public static final int slideLeft = 2131558427;
	public static final int slideRight = 2131558428;
}
