/*
 * Check outcomes; the carcass builder throws, naming the state, unless OK.
 */
package ru.norvavik.earrecognizer.obj;

public enum EarState {
	OK,
	TOO_LONG,
	TOO_LONG_RAG,
	TAKE_HALF_IMAGE,
	ABNORMAL_SQUARE_SHAPE,
	STRANGE_SHAPE,
}
