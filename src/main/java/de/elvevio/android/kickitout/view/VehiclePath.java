/*
 * A polyline of points with an id, used to place vehicles. A progress value from 0 to 1 is mapped
 * onto the segments, and each segment gets an equal share whatever its real length. Call prepare
 * once all points are added, or getLength stays 0.
 */
package de.elvevio.android.kickitout.view;

import android.graphics.Path;

import de.elvevio.android.kickitout.model.Vector2;

import java.util.ArrayList;
import java.util.List;

class VehiclePath {
	List<Vector2> path = new ArrayList<Vector2>();
	String id;
	private float length;
	
	VehiclePath(String id) {
		this.id = id;
	}
	
	void add(Vector2 p) {
		path.add(p);

	}
	
	void prepare() {
		
		length = 0;
		for(int i=1;i<path.size();i++) {
			// Adds the straight-line distance between consecutive points.
			length += Math.sqrt((path.get(i-1).x - path.get(i).x) * (path.get(i-1).x - path.get(i).x)+ (path.get(i-1).y - path.get(i).y) * (path.get(i-1).y - path.get(i).y));
		}
		
	}

	public Path getPath() {
		Path p = new Path();
		
		// Needs at least one point; an empty list fails on get(0).
		p.moveTo(path.get(0).x, path.get(0).y);
		for(int i=1;i<path.size();i++) {
			
			p.lineTo(path.get(i).x, path.get(i).y);
		}
		
		return p;
	}

	public float getLength() {
		return length;
	}
	
	/**
	 * returns the position on the path based on the percentage of the path progress,
	 * or null past the last segment
	 * @param path_progress [0..1] (0==start, 1==end)
	 */
	public Vector2 currentPos(float path_progress) {
		
		Vector2 result = new Vector2();
		// Each segment's share of the progress. For example, 3 points give 2 segments of 0.5 each.
		float seglenprogress = 1f/(path.size()-1);
		
		// For example, with 3 points and progress 0.75, curseg is 1. The fraction within it is
		// (0.75-0.5)/0.5 = 0.5, which is the midpoint between points 1 and 2.
		int curseg = (int) Math.floor(path_progress/seglenprogress);
		// Progress at or beyond 1 lands past the last segment. For example, 3 points and progress
		// 1.0 give curseg 2 > 1, so the result is null.
		if(curseg>path.size()-2)
			return null;

		result.x = path.get(curseg).x;
		result.y = path.get(curseg).y;
		result.x += (path.get(curseg+1).x - path.get(curseg).x) * ((path_progress-(curseg * seglenprogress))/seglenprogress);
		result.y += (path.get(curseg+1).y - path.get(curseg).y) * ((path_progress-(curseg * seglenprogress))/seglenprogress);
		
		return result;
	}
	

	public int currentDirectionX(float path_progress) {

		float seglenprogress = 1f/(path.size()-1);
		
		int curseg = (int) Math.floor(path_progress/seglenprogress);
		if(curseg>path.size()-2)
			return 0;
		
		float delta = path.get(curseg+1).x - path.get(curseg).x;
		
		// A delta of 0 also returns -1, so a vertical segment reports leftward.
		if(delta>0)
			return 1;
		else
			return -1;
	}

	public int currentDirectionY(float path_progress) {
		float seglenprogress = 1f/(path.size()-1);
		
		int curseg = (int) Math.floor(path_progress/seglenprogress);
		if(curseg>path.size()-2)
			return 0;
		
		float delta = path.get(curseg+1).y - path.get(curseg).y;
		
		if(delta>0)
			return 1;
		else
			return -1;
	}
}
