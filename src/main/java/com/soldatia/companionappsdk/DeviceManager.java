/*
 * Keeps the identity that this app registers as its camera device and matches or builds a
 * ModelDevice from it. init takes the platform's ANDROID_ID, derives the registered identifier
 * from it and sets the default name, and setDeviceData may later replace both. init must run
 * before the other methods, because both identifier fields start out null.
 */
package com.soldatia.companionappsdk;

import android.content.Context;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;

class DeviceManager {

	private static DeviceManager sInstance;
	
	private static final String DEFAULT_NAME = "4G EE Action Cam";
	
	private String m4GEEDeviceIdentifier;
	private String mThisDeviceIdentifier;
	
	private String mDeviceName;
	
	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static DeviceManager getInstance(){
		if(sInstance == null){
			sInstance = new DeviceManager();
		}
		return sInstance;
	}
	
	private DeviceManager(){
		
	}
	
	public void init(Context context){
        mThisDeviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The registered identifier is the ANDROID_ID with "htc_" in front, so "abc" becomes
        // "htc_abc".
        m4GEEDeviceIdentifier = "htc_" + mThisDeviceIdentifier;
		mDeviceName = DEFAULT_NAME;
	}
	
	public void setDeviceData(String deviceIdentifier, String deviceName){
		// An identifier equal to the raw ANDROID_ID is ignored, so the prefixed value from init is
		// kept, while any other identifier replaces it; a null deviceIdentifier throws
		// NullPointerException.
		if(!deviceIdentifier.equals(mThisDeviceIdentifier)){
			m4GEEDeviceIdentifier = deviceIdentifier;
		}
		mDeviceName = deviceName;
	}
	
	/**
	 * Returns the first device whose unique id equals the stored identifier, or null for an empty
	 * list or when nothing matches.
	 */
	public ModelDevice findMyDevice(List<ModelDevice> devices){
	    ModelDevice device = null;
		for(ModelDevice tempDevice : devices){
			if(tempDevice.getDeviceUniqueId().equals(m4GEEDeviceIdentifier)){
				device = tempDevice;
				break;
			}
		}
		return device;
	}
	
	public ModelDevice createMyDevice(){
		ModelDevice device = new ModelDevice();
		device.setDeviceUniqueId(m4GEEDeviceIdentifier);
		device.setName(mDeviceName);
		return device;
	}
}
