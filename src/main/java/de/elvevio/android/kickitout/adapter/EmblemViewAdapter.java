/*
 * Supplies EmblemView previews in one of two modes. In SHAPES mode it shows the five shapes; in
 * PICS mode it shows the pictures available for the chosen shapeType. Each view is drawn from one
 * emblem code together with the two colour strings.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.view.EmblemView;

/**
 * {@link EmblemView} adapter
 * 
 */
public class EmblemViewAdapter extends ArrayAdapter<Integer> {

	public static enum Type {
		SHAPES, PICS
	}

	private Context mContext;

	private String color1;

	private String color2;

	private Type type = Type.SHAPES;
	private int shapeType;

	public EmblemViewAdapter(Context c, int layout, String color1,
			String color2, Type type, int shapeType) {
		super(c, layout);
		this.mContext = c;
		this.color1 = color1;
		this.color2 = color2;
		this.type = type;
		this.shapeType = shapeType;
	}

	public int getShapeType() {
		return shapeType;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	@Override
	public int getCount() {
		if (type == Type.SHAPES)
			return 5;
		else {
			// The picture count depends on the chosen shape: 7 for shape 0 and 47 for any other
			// shape.
			return shapeType == 0 ? 7 : 47;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmblemView e;
		if (convertView != null && convertView instanceof EmblemView) {
			e = (EmblemView) convertView;
		} else
			e = new EmblemView(mContext);

		// The emblem code is shape*100 + picture; for example, SHAPES at position 3 loads 300, and
		// PICS with shapeType 2 at position 5 loads 205.
		if (type == Type.SHAPES)
			e.loadEmblem(position * 100, color1, color2, 0);
		else
			e.loadEmblem(this.shapeType * 100 + position, color1, color2,
					0);
		return e;
	}

	@Override
	public Integer getItem(int position) {
		// Each item is just its position, which is the shape or picture index the caller gets
		// back.
		return position;
	}

	public void setColor1(String color1) {
		this.color1 = color1;
	}

	public void setColor2(String color2) {
		this.color2 = color2;
	}

}
