/*
 * Two credit directions, REDUCE then INCREASE, in that fixed declaration order.
 */
package kd.scmc.ccm.common.enums;

/**
 * 信用方向：占用、返还
 */
public enum Direction {
	REDUCE, INCREASE
}
