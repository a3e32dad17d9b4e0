/*
 * Declares the callbacks for gaining audio focus and for losing it, with the duck option.
 */
package com.fenlevio.tuneinpunjabi;

public interface MusicFocusable {

	public void onGainedAudioFocus();

	public void onLostAudioFocus(boolean canDuck);
}
