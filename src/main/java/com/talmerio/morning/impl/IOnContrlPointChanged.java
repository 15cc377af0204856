package com.talmerio.morning.impl;

/**
 * Single-method callback that passes one boolean, enabled, to the implementer.
 */
public interface IOnContrlPointChanged {
	void onContrlPointChanged(boolean enabled);
}
