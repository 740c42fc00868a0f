/*
 * The two directions a journal can take; journals store the constant's name as text.
 */
package kd.scmc.ccm.business.core;

/**
 * 流水方向：占用、返还
 */
public enum Direction {
	REDUCE, INCREASE
}
