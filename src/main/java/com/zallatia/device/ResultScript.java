/*
 * Pairs an integer Result with a NextScript name string.
 */
package com.zallatia.device;

public class ResultScript {
	public int Result;
	public String NextScript;
}
