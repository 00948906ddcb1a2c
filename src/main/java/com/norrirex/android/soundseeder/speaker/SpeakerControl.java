/*
 * Binds an Activity to SpeakerService and exposes the service's operations as static calls through
 * the shared service field, which ForwardingServiceConnection fills on connect and clears on
 * disconnect. Until a bind succeeds and the connection arrives, void calls do nothing and getters
 * return fixed defaults such as null, false, 0, Stop or an empty array. Each successful bind
 * stores its connection in a weak map keyed by the context wrapper, which unbindService later
 * removes and unbinds.
 */
package com.norrirex.android.soundseeder.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.soundseeder.speaker.model.Track;

import java.util.WeakHashMap;

// Static access to the bound service; calls are ignored while it is unbound and failures are swallowed.
public class SpeakerControl {

	/**
	 * Null whenever no connection is live; every wrapper below checks it before calling.
	 */
	public static SpeakerService service = null;
    // maps each bound context to its service connection
    private static final WeakHashMap bindings = new WeakHashMap();	
    
	public static final ServiceBinding bindService(final Context context, final ServiceConnection callback) {
	        // context must be an Activity or the cast throws; a child activity is replaced by its
	        // parent so the binding belongs to the outer activity.
	        Activity realActivity = ((Activity)context).getParent();        
	        if (realActivity == null) {
	        	realActivity = (Activity)context;
	        } 
	        final ContextWrapper contextWrapper = new ContextWrapper(realActivity);
	        // Starting the service first keeps it running beyond this binding, since a started
	        // service lives until it is stopped; flags 0 means the bind alone would not create it.
	        contextWrapper.startService(new Intent(contextWrapper, SpeakerService.class));
	        final ForwardingServiceConnection serviceConnection = new ForwardingServiceConnection(callback);
	        if (contextWrapper.bindService((new Intent()).setClass(contextWrapper, SpeakerService.class), 
	        					serviceConnection, 0)) {
	            // Stored only on success, so a failed bind leaves no entry and returns null.
	            bindings.put(contextWrapper, serviceConnection);
	            return new ServiceBinding(contextWrapper);
	        } 
	        return null;
	    }

	    /**
	     * The entry is removed before unbinding, so a second call with the same binding finds
	     * nothing and does not unbind twice; a null binding is ignored.
	     */
	    public static void unbindService(final ServiceBinding binding) {
	        if (binding == null) return;
	        final ContextWrapper contextWrapper = binding.context;
	        final ForwardingServiceConnection serviceConnection = (ForwardingServiceConnection) bindings.remove(contextWrapper);
	        if (serviceConnection != null) {
	            contextWrapper.unbindService(serviceConnection);
	        }     
	    }
	    
	    public static void setPlayerListener(StateListener receiver) {
	    	try {
	    		if(service != null) {
	    			service.setPlayerListener(receiver);
	    		}
	    	} catch (Exception e) {
	    	}
	    }

	    public static void clearPlayerListener() {
	    	try {
		    	if(service != null) {
		    		service.clearPlayerListener();
		    	}
	    	} catch (Exception e) {
	    	}
	    }   
	    
	    public static PlayState getStreamState() {
	    	try {
		    	if(service != null) {
		    		return service.getStreamState();
		    	}
	    	} catch (Exception e) {
	    	}
	    	// Also reached when the service throws, not only when it is unbound.
	    	return PlayState.Stop;	    	
	    }
	    

	    public static Track getCurrentPlayer() {
	    	try {
		    	if(service != null) {
		    		return service.getCurrentPlayer();
		    	}
	    	} catch (Exception e) {
	    	}
	    	return null;	    	
	    }

	    public static void sendHello() {
	    	try {
		    	if(service != null) {
		    		service.sendHello();
		    	}
	    	} catch (Exception e) {
	    	}	    	
	    }


	    /**
	     * Returns 0 when unbound, which callers cannot tell apart from a real zero offset.
	     */
	    public static long getPositionOffset() {
	    	try {
		    	if(service != null) {
		    		return service.getPositionOffset();
		    	}
	    	} catch (Exception e) {
	    	}
	    	return 0l;   	
	    }

	    public static void setListListener(TrackListener listener) {
	    	try {
		    	if(service != null) {
		    		service.setListListener(listener);
		    	}
	    	} catch (Exception e) {
	    	}
	    }
	    
	    public static Track[] getDevices() {
	    	try {
		    	if(service != null) {		    	
		    		// Copies the values of the service's device map into a new array in the map's
		    		// iteration order; an unbound service gives an empty array, never null.
		    		return service.getDevices().values().toArray(new Track[0]);
		    	}
	    	} catch (Exception e) {
	    	}
	    	return new Track[0];
	    }

	    public static String getIpAddress() {
	    	try {
		    	if(service != null) {		    	
		    		return service.getLocalIp();
		    	}
	    	} catch (Exception e) {
	    	}
	    	return null;
	    }

	    
	    public static String getDeviceName() {
	    	try {
		    	if(service != null) {		    	
		    		return service.getDeviceName();
		    	}
	    	} catch (Exception e) {
	    	}
	    	return null;
	    }


		/**
		 * override is unboxed here; a null value throws, and the catch leaves the mode unchanged.
		 */
		public static void setSpeakerMode(ChannelLayout newMode, Boolean override) {
	    	try {
		    	if(service != null) {		    	
					service.setSpeakerMode(newMode, override.booleanValue());
		    	}
	    	} catch (Exception e) {
	    	}		
		}

		
		public static void setOffset(Integer v) {
	    	try {
		    	if(service != null) {		    	
		    		service.setBufferOffset(v);
		    	}
	    	} catch (Exception e) {
	    	}		
		}
		
		public static void setDeviceName(String name) {
	    	try {
		    	if(service != null) {
		    		service.setDeviceName(name);
		    	}
	    	} catch (Exception e) {
	    	}		
		}

		public static boolean isNewUuid() {			
	    	try {
		    	if(service != null) {		    	
					return service.isNewUuid();
		    	}
	    	} catch (Exception e) {
	    	}
			return false;
		}

		public static boolean isPlaying() {
	    	try {
		    	if(service != null) {		    	
					return service.isPlaying();
		    	}
	    	} catch (Exception e) {
	    	}
			return false;
		}

		public static void stopService() {
	    	try {			
		    	if(service != null) {    			
		    		// stopSelf ends the started state, but Android keeps the service alive while
		    		// clients stay bound, so unbindService is still needed to stop it.
		    		service.stopSelf();
		    	}
	    	} catch (Exception e) {
	    	}			
		}

		public static void connectTo(Track player) {
	    	try {			
		    	if(service != null) {
		    		// The flags true and false are fixed for every caller of this entry point.
		    		service.connectTo(player, true, false);
		    	}
	    	} catch (Exception e) {
	    	}			
		}

		public static void togglePlayback() {
	    	try {
		    	if(service != null) {    	
		    		service.togglePlayback();
		    	}
	    	} catch (Exception e) {
	    	}
		}

		public static void setKeepAlive(boolean v) {
	    	try {
		    	if(service != null) {    				
					// The keep-alive setting is passed straight through as whether the service
					// holds its wake lock.
					service.setWakeLockHeld(v);
		    	}
	    	} catch (Exception e) {
	    	}
		}


		public static void resetStreamer() {
	    	try {
		    	if(service != null) {
		    		service.resetStreamer();
		    	}
	    	} catch (Exception e) {
	    	}			
		}

		public static boolean isPremium() {
	    	try {		
		    	if(service != null) {		    	
				return service.isPremium();
		    	}
	    	} catch (Exception e) {
	    	}
			return false;
		}


		public static void restartStreamerDelayed() {
	    	try {
		    	if(service != null) {		    	
				service.restartStreamerDelayed();
		    	}
	    	} catch (Exception e) {
	    	}
		}


		public static boolean checkVersionChanged() {
	    	try {
		    	if(service != null) {		    	
				return service.checkVersionChanged();
		    	}
	    	} catch (Exception e) {
	    	}
			return false;
		}


		public static boolean consumeFirstRun() {
	    	try {
		    	if(service != null) {		    	
				return service.consumeFirstRun();
		    	}
	    	} catch (Exception e) {
	    	}
			return false;
		}


}
