/*
 * Runnable that calls onDestroy on the SolbedexNotifyService it was given.
 */
package com.solbedex.service;

class DestroyRunnable implements Runnable {
	
	final SolbedexNotifyService service;
	
	DestroyRunnable (SolbedexNotifyService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		service.onDestroy();
	}
	
}
