/*
 * Static helpers for an animated street scene. The init methods append fixed polylines to
 * caller-owned lists, scaled by a given factor and switched between two layouts by mirrored. The
 * spawn methods pick one of those paths at random and add a Vehicle to a caller-owned collection
 * when the path's start is clear. move advances every vehicle and drops those past the end. One
 * shared Random drives all choices. Paths must be built before spawning: an empty list makes each
 * spawn method return without adding anything.
 */
package de.elvevio.android.kickitout.view;

import android.util.Log;

import de.elvevio.android.kickitout.model.Vector2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LandscapeEngine {
	private static final float VEHICLE_SPEED = 7;
	private static final float FANS_SPEED = 2;
	
	private static Random rnd = new Random();

	public static void initStreetPaths(float scale, boolean mirrored,
			List<VehiclePath> paths) {
		if (!mirrored) {
			VehiclePath pathTemp = new VehiclePath("ns");
			// Coordinates are multiples of scale, so one layout fits any scale; each path is
			// completed with prepare() after its last point and before it is added to the list.
			pathTemp.add(new Vector2(-1 * scale, .51f * scale));
			pathTemp.add(new Vector2(4.7 * scale, 3.9 * scale));
			pathTemp.add(new Vector2(-.4f * scale, 6.8 * scale));
			pathTemp.add(new Vector2(4.7 * scale, 9.75f * scale));
			pathTemp.add(new Vector2(0 * scale, 12.5f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);

			pathTemp = new VehiclePath("sp");
			pathTemp.add(new Vector2(1f * scale, 12.3f * scale));
			pathTemp.add(new Vector2(5.5f * scale, 9.7f * scale));
			pathTemp.add(new Vector2(10 * scale, 7.1f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);

			pathTemp = new VehiclePath("wnw");
			pathTemp.add(new Vector2(-1 * scale, 7.55f * scale));
			pathTemp.add(new Vector2(4.5f * scale, 4.375f * scale));
			pathTemp.add(new Vector2(10 * scale, 1.2f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);
		}else{//mirrored
			VehiclePath pathTemp = new VehiclePath("ns");
			pathTemp.add(new Vector2(0 * scale, -0.60 * scale));
			pathTemp.add(new Vector2(6.3 * scale, 3 * scale));
			pathTemp.add(new Vector2(10 * scale, .8f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);

			pathTemp = new VehiclePath("sw");
			pathTemp.add(new Vector2(10f * scale, 4.85f * scale));
			pathTemp.add(new Vector2(6.3 * scale, 2.7f * scale));
			pathTemp.add(new Vector2(1 * scale, 5.8f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);

			pathTemp = new VehiclePath("wn");
			pathTemp.add(new Vector2(0 * scale, 2.6f * scale));
			pathTemp.add(new Vector2(5.5f * scale, -0.70 * scale));
			pathTemp.prepare();
			paths.add(pathTemp);

			pathTemp = new VehiclePath("wse");
			pathTemp.add(new Vector2(0 * scale, 3.5f * scale));
			pathTemp.add(new Vector2(2.7f * scale, 5.05f * scale));
			pathTemp.add(new Vector2(6.3f * scale, 3f * scale));
			pathTemp.add(new Vector2(10 * scale, 5.2f * scale));
			pathTemp.prepare();
			paths.add(pathTemp);
		}
	}

	public static void initPavementPaths(float scale, boolean mirrored, List<VehiclePath> map) {
		if (!mirrored) {
			// The pavement ids "1" and "2" become the type of fans spawned on these paths.
			VehiclePath mPavementUp = new VehiclePath("2");
			mPavementUp.add(new Vector2(-1f * scale, 7.5 * scale));
			mPavementUp.add(new Vector2(1f * scale, 6.8 * scale));
			mPavementUp.add(new Vector2(4.5f * scale, 8.7f * scale));
			mPavementUp.prepare();
			map.add(mPavementUp);

			VehiclePath mPavementDown = new VehiclePath("1");
			mPavementDown.add(new Vector2(10.5 * scale, 5.8f * scale));
			mPavementDown.add(new Vector2(5.5f * scale, 8.7f * scale));
			mPavementDown.prepare();
			map.add(mPavementDown);
		} else {
			VehiclePath mPavementUp = new VehiclePath("2");
			mPavementUp.add(new Vector2(-0.2f * scale, 2.7f * scale));
			mPavementUp.add(new Vector2(2.5f * scale, 4.2f * scale));
			mPavementUp.prepare();
			map.add(mPavementUp);

			VehiclePath mPavementDown = new VehiclePath("1");
			mPavementDown.add(new Vector2(10.1 * scale, 0.1f * scale));
			mPavementDown.add(new Vector2(2.8f * scale, 4.2f * scale));
			mPavementDown.prepare();
			map.add(mPavementDown);
		}
	}

	private static final int[] VEHICLE_COLORS=new int[]{
		0xffdd2288,
		0xff77dd22,
		0xffeeeeee,
		0xff6655dd,
		0xff666666,
		0xffddee55,
		0xffee66dd,
		0xff55eedd
	};
	
	
	public static void spawnVehicle(List<VehiclePath> paths, Collection<Vehicle> vehicles) {
		if(paths.isEmpty())
			return;
		String type;
		float size;
		// nextInt(100) below 30 makes about 30% of spawns buses, drawn at size 0.7 against 0.5 for
		// cars.
		if(rnd.nextInt(100)<30){
			type="bus";
			size=.7f;
		}else{
			type="car";
			size=.5f;
		}
		
		VehiclePath path=paths.get(rnd.nextInt(paths.size()));
		// A vehicle is added only if none on the chosen path is still in its first 10%, so new
		// vehicles do not overlap at the start; otherwise this call adds nothing.
		if(!isVehicleOnPathBefore(path,.1f, vehicles)){
			int color=VEHICLE_COLORS[rnd.nextInt(VEHICLE_COLORS.length)];
			Vehicle v = new Vehicle(type,color, 0, path, size,VEHICLE_SPEED);
			vehicles.add(v);
		}
	}

	public static void spawnTram(List<VehiclePath> paths, Set<Vehicle> vehicles) {
		if(paths.isEmpty())
			return;
		VehiclePath path=paths.get(rnd.nextInt(paths.size()));
		// At most one tram exists, checked by type across the whole set; it runs at speed 14,
		// twice VEHICLE_SPEED.
		if(!isVehicleSpawned("tram", vehicles)){
			Vehicle v = new Vehicle("tram",-1, 0, path, 1.25f,14);
			vehicles.add(v);
			Log.d("LE", "spawned tram on path "+v.path.id);
		}
	}
	
	public static void spawnFans(List<VehiclePath> paths, Collection<Vehicle> vehicles, 
			int color1, int color2) {
		if(paths.isEmpty())
			return;
		{
			VehiclePath path=paths.get(rnd.nextInt(paths.size()));
			String type=path.id;
			if(!isVehicleOnPathBefore(path,.1f, vehicles)){
				// Speed is FANS_SPEED times a normal factor with mean 1 and spread 0.25; a
				// Gaussian draw of 0.4 gives (0.1+1)*2 = 2.2.
				Vehicle v = new Vehicle(type, color1, color2, path, .5f,(float) ((rnd.nextGaussian() / 4 + 1) * FANS_SPEED));
				vehicles.add(v);
			}
		}
	}

	public static boolean isVehicleOnPathBefore(VehiclePath path, float beforeProg,
			Collection<Vehicle> vehicles) {
		for(Vehicle v: vehicles){
			// Paths are matched with equals, so this finds vehicles on the chosen path.
			if(v.path.equals(path) && v.pathProgress<beforeProg){
				return true;
			}
		}
		return false;
	}

	private static boolean isVehicleSpawned(String type, Collection<Vehicle> vehicles) {
		for(Vehicle v: vehicles){
			if(v.type.equals(type)){
				return true;
			}
		}
		return false;
	}

	public static void move(long delta, Collection<Vehicle> vehicles, boolean canSpawn) {
		// The explicit iterator lets finished vehicles be removed during the loop; removing
		// through the collection itself would throw ConcurrentModificationException.
		for (Iterator<Vehicle> vi=vehicles.iterator();vi.hasNext();) {
			Vehicle v=vi.next();
			moveVehicle(v,delta,canSpawn);
			// Progress above 1 means the vehicle has passed the end of its path.
			if (v.pathProgress > 1f) {
				vi.remove();
			}
		}
	}


	public static void moveVehicle(Vehicle v, long delta, boolean canSpawn) {
		// Distance moved is delta*speed*0.01 (0.005 when canSpawn is false), then turned into a
		// fraction of path length; a car at speed 7 with delta 16 moves 1.12, which on a path of
		// length 112 adds 0.01.
		v.pathProgress = (v.pathProgress*v.path.getLength() + delta * v.speed * (canSpawn?0.01f:0.005f))/ v.path.getLength();
	}

	public static void initTramPaths(float scale, boolean mirrored, List<VehiclePath> paths) {
		if(mirrored){
			VehiclePath pathTemp = new VehiclePath("tram");
			// The tram runs from start to the station, to a point 0.001 scale units beside it,
			// back to the station and back to start, so it goes out and returns on the same track.
			Vector2 start=new Vector2(10 * scale, -0.66f * scale);
			pathTemp.add(start);
			Vector2 station=new Vector2(6.5f * scale, 1.34f * scale);
			pathTemp.add(station);
			pathTemp.add(new Vector2(6.499 * scale, 1.3406f * scale));
			pathTemp.add(station);
			pathTemp.add(start);
			pathTemp.prepare();
			paths.add(pathTemp);
		}else{
			VehiclePath pathTemp = new VehiclePath("tram");
			Vector2 start=new Vector2(12f * scale, 3.95f * scale);
			pathTemp.add(start);
			Vector2 station=new Vector2(8.5f * scale, 5.95f * scale);
			pathTemp.add(station);
			pathTemp.add(new Vector2(8.499 * scale, 5.9506f * scale));
			pathTemp.add(station);
			pathTemp.add(start);
			pathTemp.prepare();
			paths.add(pathTemp);
		}
	}


	
}
