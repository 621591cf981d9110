/*
 * Declares an empty public class with no fields or methods.
 */
package com.alviza;

public class BluetoothLeService {}
