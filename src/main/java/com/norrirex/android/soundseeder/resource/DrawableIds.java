package com.norrirex.android.soundseeder.resource;

/**
 * Drawable id constants. The three border variants are derived by adding 1, 2 and 3 to border, so
 * they stay consecutive with it.
 */
public final class DrawableIds
{
	public static final int border = 0x7f020052;
    
	public static final int border_background = border + 1;
    public static final int border_blue = border + 2;
    public static final int border_onpressed_color = border + 3;
    public static final int cover_bg = 0x7f020087;
    public static final int ic_launcher = 0x7f02008f;
}
