/*
 * One moving vehicle: its type, two colours, size factor, speed and progress along a VehiclePath.
 * Position and direction lookups go to the path at the current progress, which starts at 0.
 */
package de.elvevio.android.kickitout.view;

import de.elvevio.android.kickitout.model.Vector2;

class Vehicle {
	String type;
	int color1, color2;
	VehiclePath path;
	/**
	 * This is a fraction of the whole path, where 0 is the start and 1 is the end, as VehiclePath
	 * reads it.
	 */
	float pathProgress;
	float sizeFactor;
	float speed;
	
	Vehicle(String type, int color1, int color2, VehiclePath path,float sizeFactor,float speed) {
		this.type = type;
		this.color1 = color1;
		this.color2 = color2;
		this.path = path;
		this.sizeFactor = sizeFactor;
		this.speed = speed;
		this.pathProgress = 0;
		
	}

	public Vector2 currentPos() {
		return path.currentPos(pathProgress);
	}
	
	public int currentDirX() {
		return path.currentDirectionX(pathProgress);
	}

	public int currentDirY() {
		return path.currentDirectionY(pathProgress);
	}

	public float getSizeFactor() {
		return sizeFactor;
	}
	
	public boolean isFans(){
		// True only for type "1" or "2", in any case. A null type gives false.
		return "2".equalsIgnoreCase(type) || "1".equalsIgnoreCase(type);
	}
}
