/*
 * Declares an empty final class with no members or behavior.
 */
package com.brarifen.pro;

public final class SensorCard$$ExternalSyntheticBackport0 {}
