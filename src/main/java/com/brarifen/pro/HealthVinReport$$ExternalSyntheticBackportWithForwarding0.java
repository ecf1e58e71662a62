/*
 * Declares an empty public final class with no fields or methods.
 */
package com.brarifen.pro;

public final class HealthVinReport$$ExternalSyntheticBackportWithForwarding0 {}
