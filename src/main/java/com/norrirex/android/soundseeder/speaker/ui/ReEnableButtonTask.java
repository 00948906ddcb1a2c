package com.norrirex.android.soundseeder.speaker.ui;

/**
 * Re-enables the Search button 1500 ms after PlayButtonClickListener disabled it.
 */
class ReEnableButtonTask implements Runnable {
	final PlayButtonClickListener owner;
    
	ReEnableButtonTask(PlayButtonClickListener pOwner) {
		this.owner = pOwner;
	}
    
	@Override
	public void run() {
		this.owner.button.setEnabled(true);
	}
}
