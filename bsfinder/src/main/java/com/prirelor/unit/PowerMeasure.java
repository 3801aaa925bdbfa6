package com.prirelor.unit;

import java.util.Date;

//***
//* One power sample of a board's history: time in ms and value in watts,
//* ordered by time.
//***
public class PowerMeasure implements Comparable<PowerMeasure> {

	private long time;
	private double value;

	public PowerMeasure(long time, double value) {
		this.time = time;
		this.value = value;
	}

	public long getTime() {
		return time;
	}

	public Date getDate() {
		return new Date(time);
	}

	public double getValue() {
		return value;
	}

	/**
	 * Orders by time only, so two samples with the same time compare equal whatever their values.
	 */
	@Override
	public int compareTo(PowerMeasure o) {
		return Long.compare(time, o.time);
	}
}
