/*
 * Holds a start and an end value plus a level, which the two-argument constructor sets to 0.
 */
package com.manager.smart.smb;

public class Span{
	public long start;
	public long end;
	public int level;
	public Span(long start, long end) {
		this(start, end, 0);
	}
	
	public Span(long start, long end, int level) {
		this.start = start;
		this.end = end;
		this.level = level;
	}
}
