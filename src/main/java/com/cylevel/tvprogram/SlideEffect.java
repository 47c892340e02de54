package com.cylevel.tvprogram;

/**
 * Direction of the slide animation used when the screen changes.
 */
public enum SlideEffect
{
	/**
	 * Snimka beda dolava
	 */
	slideLeft,
	/**
	 * Snimka bezi dorpava
	 */
	slideRight,
	/**
	 * Snimka je bez efektu posuvania
	 */
	none
}
