package com.zenvevel.viva.util;

/**
 * Receives the line number, the saved number, user input, or "000000000" when offline.
 */
public interface TelNumberHarvesterListener {
	
	//call back once the number is procured
	void handlePhoneNumberUpdate(String phoneNumber);
	
}
