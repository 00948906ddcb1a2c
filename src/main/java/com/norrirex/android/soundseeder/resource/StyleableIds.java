package com.norrirex.android.soundseeder.resource;

/**
 * Attribute id arrays, each with index constants into it. Every Name_suffix constant gives a
 * position in the matching array: DnDListView_grabber = 2 picks the third entry of DnDListView.
 */
public final class StyleableIds
{

	public static final int SeekBarDialogPreference_android_max = 0;
	public static final int SeekBarDialogPreference_applyButtonText = 4;
	public static final int SeekBarDialogPreference_min = 1;
	public static final int SeekBarDialogPreference_progressTextSuffix = 3;
	public static final int SeekBarDialogPreference_steps = 2;
	public static final int[] DnDListView = 
		{ 
			0x7f01009a, 
			0x7f01009b, 
			0x7f01009c, 
			0x7f01009d, 
			0x7f01009e
		};

	public static final int DnDListView_dragndrop_background = 3;
	public static final int DnDListView_expanded_height = 1;
	public static final int DnDListView_grabber = 2;
	public static final int DnDListView_normal_height = 0;
	public static final int DnDListView_remove_mode = 4;
	
	/**
	 * The first entry is the platform attribute android.R.attr.max, which
	 * SeekBarDialogPreference_android_max = 0 indexes. The other four entries are indexed by the
	 * constants valued 1 to 4 above.
	 */
	public static final int[] SeekBarDialogPreference = 
		{ 
			android.R.attr.max, 
			0x7f0100c1, 
			0x7f0100c2, 
			0x7f0100c3, 
			0x7f0100c4
		};
}
