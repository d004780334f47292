/*
 * Pairs a point category with an integer value for a match's userPoints list.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.enums.PointType;

public class Point implements Comparable<Point>{
	
	//Tipo de punto
	public PointType type;
	
	//Valor
	public int value;
	
	public Point(PointType t, int v) {
		this.type = t;
		this.value = v;
	}
	
	public Point() {

	}
	
	@Override
	public String toString() {
		return this.type.toString() + ", value: " + this.value;
	}

	@Override
	public int compareTo(Point otherPoint) {
		// Orders by the declaration order of type only; value is ignored, so points of equal type
		// compare as equal.
		return this.type.ordinal() - otherPoint.type.ordinal();
	}
	
}
